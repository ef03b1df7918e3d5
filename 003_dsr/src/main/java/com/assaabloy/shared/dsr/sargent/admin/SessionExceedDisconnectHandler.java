package com.assaabloy.shared.dsr.sargent.admin;

import com.assaabloy.shared.dsr.sargent.crypto.CryptographerR3Cleartext;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandHandshake;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandKillSession;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandSetConfig;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.ConfigItem;
import com.assaabloy.shared.dsr.sargent.r3.generated.ResponseType;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.ConfigParameterValueByte;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommand;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeHasdata;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeOk;

import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * SessionExceedDisconnectHandler.java is a helper class to send specific command to exceed session.
 * It processes the handshake and KillSession along with set-config-161 command and disconnect the session.
 */
public class SessionExceedDisconnectHandler
{
   
   private static final Logger LOGGER = LogManager.getLogger(SessionExceedDisconnectHandler.class);
   /**
    * Default value. The constructor always replaces it.
    */
   private Long callbackIn = 3l;
   private Long handshakeDelayRequired = 150l;
   /**
    * Counts the threads that are currently inside the handshake delay. It is only used in log
    * messages.
    */
   private volatile int sleepThreadCount = 0;

   /**
    * We need to use constructor to set the callback_in parameter.
    * @param callbackFalloff
    */
   public SessionExceedDisconnectHandler(Long callbackFalloff)
   {
      callbackIn = callbackFalloff;
   }

   /**
    * Check whether the session exceeds the session limit and, if so, continue its disconnect sequence.
    * @param command
    * @param moderator
    * @param sessionId
    * @return false if the session exceeds the limit, true otherwise
    */
   public boolean validateAndSendReconnectCommandsIfSessionExceeds(Command command, R3Moderator moderator, long sessionId)
   {
      // If there is a command recieved to an exceeding session as indicated by setting attribute "r3.session.exceeds"
      // then a Handshake, a Set Config -161 and a KillSession Command need to be sent in turn
      if (moderator.bySessionId(sessionId).getAttribute("r3.session.exceeds") != null)
      {
         // Returning false tells the caller that this command was used for the disconnect
         // sequence.
         sendCommandsToExceedSession(command, moderator, sessionId);
         return false;
      }
      return true;
   }
   
   /**
    * Each response moves the session one step through the sequence: HASDATA response, then
    * Handshake. OK to Handshake, then Set Config with callback-later. OK to Set Config, then
    * KillSession. OK to KillSession, then close. Any other command is ignored.
    */
   private void sendCommandsToExceedSession(Command command, R3Moderator moderator, long sessionId)
   {
      IoSession session = moderator.bySessionId(sessionId);
      if (command instanceof ResponseCommandTypeHasdata && (command.getCommand() == CmdCommand.CMD_RESPONSE || command.getCommand() == CmdCommand.CMD_EXTENDEDRESPONSE))
      {
         if (((ResponseCommand)command).getResponseType() == ResponseType.RESPONSETYPE_HASDATA)
         {
            long startTime = System.currentTimeMillis();
            sleepThreadCount++;
            LOGGER.warn("ConnectCommUser command recieved but has no room for session id : " + sessionId 
                                          + " and IP_ADDRESS : "+ session.getRemoteAddress().toString()
                                          + " | Sleeping for 150ms | Current Sleep Count as "+sleepThreadCount);
            // This blocks the calling thread for handshakeDelayRequired (150 ms) before the
            // handshake is sent.
            delay(handshakeDelayRequired);
            sleepThreadCount--;
            long timeTakenInSleep = System.currentTimeMillis() - startTime;
            LOGGER.warn("Send handshake and then callback for session id : " + sessionId + 
                                          " and IP_ADDRESS : "+ session.getRemoteAddress().toString()
                                          + " | Wakeup after "+timeTakenInSleep+" millsecond"
                                          + " | Current Sleep Count as "+sleepThreadCount);
            // The send cryptographer is set to cleartext before each step's command is written.
            session.setAttribute("r3.cryptographer.send", CryptographerR3Cleartext.clearTextCryptographer());
            moderator.sendSessionData(Collections.singletonList(new CommandHandshake()), sessionId);
         }
      }
      else if(command instanceof ResponseCommandTypeOk && (command.getCommand() == CmdCommand.CMD_RESPONSE || command.getCommand() == CmdCommand.CMD_EXTENDEDRESPONSE))
      {
         if (((ResponseCommandTypeOk)command).getCommandResponse().equals(CmdCommand.CMD_HANDSHAKE))
         {
            LOGGER.warn("Handshake Command response recieved for session id : " + sessionId + 
                                          " and IP_ADDRESS : "+ session.getRemoteAddress().toString());
            // The callback-later value is callbackIn narrowed to an int. For example, the default
            // 3 is sent as 3.
            ConfigParameterValueByte parameterValue = new ConfigParameterValueByte(ConfigItem.CONFIGITEM_CALLBACKLATER, callbackIn.intValue());
            Command reconnectCommand = new CommandSetConfig(parameterValue);
            session.setAttribute("r3.cryptographer.send", CryptographerR3Cleartext.clearTextCryptographer());
            moderator.sendSessionData(Collections.singletonList(reconnectCommand), sessionId);
         }
         if (((ResponseCommandTypeOk)command).getCommandResponse().equals(CmdCommand.CMD_SETCONFIG))
         {
            LOGGER.warn("Set Config-161 command response recieved for session id : " + sessionId + 
                                          " and IP_ADDRESS : "+ session.getRemoteAddress().toString()
                       );
            session.setAttribute("r3.cryptographer.send", CryptographerR3Cleartext.clearTextCryptographer());
            moderator.sendSessionData(Collections.singletonList(new CommandKillSession()), sessionId);
         }
         if (((ResponseCommandTypeOk)command).getCommandResponse().equals(CmdCommand.CMD_KILLSESSION))
         {
            LOGGER.warn("KillSession Command response recieved for session id : " + sessionId + 
                                          " and IP_ADDRESS : "+ session.getRemoteAddress().toString());
            // This is the last step: the session is closed after the peer confirms KillSession.
            session.close(true);
         }
      }      
   }
   
   private void delay(long interaval)
   {
      try
      {
         // If the sleep is interrupted, it logs and restores the interrupt status. The caller
         // still goes on and sends the handshake.
         Thread.sleep(interaval);
      }
      catch (InterruptedException e)
      {
         LOGGER.warn("InterruptedException while thread sleep.");
         Thread.currentThread().interrupt();
      }
   }
}
