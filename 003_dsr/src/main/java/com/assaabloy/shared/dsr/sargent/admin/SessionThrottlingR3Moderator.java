package com.assaabloy.shared.dsr.sargent.admin;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.core.session.IoSession;

/**
 * Implementation of a R3Moderator
 * 
 *
 */
public class SessionThrottlingR3Moderator extends R3ModeratorImpl
{
   private Logger logger = LogManager.getLogger(SessionThrottlingR3Moderator.class);
   /**
    * Default limit when the no-argument constructor is used. It must not be null, because it is
    * unboxed in the size check.
    */
   private Long maxSessions = 1024l;
   
   public SessionThrottlingR3Moderator()
   {
      
   }
   
   /**
    * Creates a moderator with the given session limit.
    * @param maxSessions
    */
   public SessionThrottlingR3Moderator(Long maxSessions)
   {
      this.maxSessions = maxSessions;
   }

   
   @Override
   public void startSession(IoSession ioSession)
   {
        boolean isSessionAlreadyExist = false;
        // A session whose id is already mapped is left untouched.
        if (!sessions.containsKey(ioSession.getId()))
        {
           if (!hasRoomForAnotherSession())
           {
              logger.warn("Has no room for session id : " + ioSession.getId());
              ioSession.setAttribute("r3.session.exceeds", "true");
              // Only sessions over the limit are checked for a duplicate remote address.
              isSessionAlreadyExist = this.checkAlreadyExistingSession(ioSession);
           }
           if (!isSessionAlreadyExist)
           {
              // An over-limit session from a new address is still registered. That lets
              // bySessionId find it, so SessionExceedDisconnectHandler can run its disconnect
              // sequence on it.
              super.startSession(ioSession);
           }
           else
           {
              ioSession.close(true);
           }
        }
   }

   /**
    * This method is to check the room is remained to handover new session.
    * @return boolean
    */
   private boolean hasRoomForAnotherSession()
   {
      // The check is strictly less than the limit. With 1024 sessions mapped and a limit of 1024,
      // the next new session is over the limit.
      return sessions.size() < maxSessions;
   }
   
   /**
    * Counts the sessions marked as countable.
    * @return number of countable sessions
    */
   private int countOfflineSessions()
   {
      int counter = 0;
           
      for(IoSession ioSession : sessions.values())
      {
         if (ioSession.containsAttribute("r3.session.countable"))
         {
           counter+=1;
         }  
      }
      return counter;
   }   
   
   /**
    * We need to make sure that if the session is already exist or not.
    * @param currentSession
    * @return boolean
    */
   private boolean checkAlreadyExistingSession(IoSession currentSession)
   {
      // Sessions are matched by host only, so two connections from one host with different ports
      // count as the same.
      String currenetSessionAddress = getValidSessionAddress(currentSession.getRemoteAddress().toString());
      for (IoSession session : sessions.values())
      {
         String ioSessionAddress = getValidSessionAddress(session.getRemoteAddress().toString()) ;
         if (ioSessionAddress.equals(currenetSessionAddress))
         { 
            logger.warn("Session id : " + currentSession.getId() + " with same IP already exist in session map hence closing it!");
            return true;
         }
      }
      return false;
   }
   
   
   private String getValidSessionAddress(String sessionAddress)
   {
      if(null!=sessionAddress)
      {
         if(sessionAddress.contains(":"))
         {
            return sessionAddress.substring(sessionAddress.indexOf("/")+1, sessionAddress.lastIndexOf(":"));  
         }
      }  
      return sessionAddress; 
   } 
}
