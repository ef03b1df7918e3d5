/*
 * Serializes one send-expect script step from a SendExpectConfigurationRecord into the payload of
 * a netcomm configuration command. toByteArray appends small records in a fixed order: record
 * number, pre-action, an optional file reference, the send string, the wait timeout, the timeout
 * action, then the success and failure expect strings, each followed by its action. Each record
 * opens with its own total length in two bytes, followed by a NetcommSexOp ordinal as the op byte.
 * The joined records get one leading NETCOMMSENDEXPECT_ADD byte and are then passed to the
 * inherited toByteArray(byte[]).
 */
package com.assaabloy.shared.dsr.sargent.r3.command;

import com.assaabloy.shared.dsr.sargent.r3.command.netcomm.sendexpect.SendExpectConfigurationRecord;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.NetcommSendExpect;
import com.assaabloy.shared.dsr.sargent.r3.generated.NetcommSexAction;
import com.assaabloy.shared.dsr.sargent.r3.generated.NetcommSexOp;
import com.assaabloy.shared.dsr.sargent.util.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CommandSendExpect extends SimpleCommand {
    private static final Logger LOGGER = LogManager.getLogger (CommandSendExpect.class);
    /**
     * Supplies every encoded field and must be set, and its pre-action, timeout action and both
     * expect actions must be non-null, since toByteArray calls ordinal() on each.
     */
    private SendExpectConfigurationRecord otaScript;
    /**
     * Encoded into bytes 3 and 4 of the opening record, low byte first, so 258 gives 0x02 then
     * 0x01.
     */
    private int recordnumber;
    
    /**
     * Only keeps both arguments; nothing is encoded until toByteArray runs, so later changes made
     * through the same record object still show up in the bytes.
     */
    public CommandSendExpect (int recordnumber, SendExpectConfigurationRecord otaScript) {
        this.otaScript = otaScript;
        this.recordnumber = recordnumber;
    }
    
    @Override
    public CmdCommand getCommand () {
        return CmdCommand.CMD_NETCOMMCONFIG;
    }

    /**
     * Builds the whole byte array just to measure it, so each call repeats all the encoding and,
     * for a send-file pre-action, the console print of the file record.
     */
    @Override
    public int getLength () {
        return toByteArray ().length;
    }

    @Override
    public byte[] toByteArray () {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        //Start Record
        byte[] recordBytes = new byte[5];
        // The array's own size serves as the record's length field; reversing puts the low byte
        // first, so a 5-byte record starts 5, 0.
        byte[] arr = ByteUtils.intToByteArray (recordBytes.length);
        ArrayUtils.reverse (arr);
        System.arraycopy (arr, 0, recordBytes, 0, arr.length);
        // Byte 2 is the op byte, and its value is the enum's declaration position, so reordering
        // NetcommSexOp constants changes what goes on the wire.
        recordBytes[2] = ByteUtils.intToByte (NetcommSexOp.NETCOMMSEXOP_RECORD.ordinal ());
        arr = ByteUtils.intToByteArray (recordnumber);
        ArrayUtils.reverse (arr);
        // Record number fills bytes 3 and 4 in the same low-byte-first order as the length.
        System.arraycopy (arr, 0, recordBytes, 3, arr.length);
        // A failed write only logs and carries on, so the stream would continue with the next
        // record and this one missing.
        try {
            outputStream.write (recordBytes);
        } catch (IOException e1) {
            LOGGER.error ("Unable to process recordBytes : "+otaScript);
        }
        //End record
        //Start pre-action
        byte[] preActionBytes = new byte[4];
        arr = ByteUtils.intToByteArray (preActionBytes.length);
        ArrayUtils.reverse (arr);
        System.arraycopy (arr, 0, preActionBytes, 0, arr.length);
        preActionBytes[2] = ByteUtils.intToByte (NetcommSexOp.NETCOMMSEXOP_PRE_ACTION.ordinal ());
        // Pre-action record is 4 bytes: 4, 0, op, action ordinal; the same value decides below
        // whether the file record is added.
        preActionBytes[3] = ByteUtils.intToByte (otaScript.getPreAction ().ordinal ());
        try {
            outputStream.write (preActionBytes);
        } catch (IOException e1) {
            LOGGER.error ("Unable to process preActionBytes : "+otaScript);
        }
        //End pre-action
        //file is only sent when PRE ACTION is set to send file
        if(otaScript.getPreAction () == NetcommSexAction.NETCOMMSEXACTION_SEND_FILE){
            byte[] fileBytes = new byte[5];
            arr = ByteUtils.intToByteArray (fileBytes.length);   
            ArrayUtils.reverse (arr);
            System.arraycopy (arr, 0, fileBytes, 0, arr.length);
            fileBytes[2] = ByteUtils.intToByte (NetcommSexOp.NETCOMMSEXOP_FILE.ordinal ());
            // File record is 5 bytes: 5, 0, op, file number and a closing zero byte.
            fileBytes[3] = ByteUtils.intToByte (otaScript.getFileNumber ());
            fileBytes[4] = ByteUtils.intToByte (0);
            try {
                outputStream.write (fileBytes);
            } catch (IOException e1) {
                LOGGER.error ("Unable to process fileBytes : "+otaScript);
            }
            // Echoes the file record to standard output as two-digit lowercase hex values
            // separated by spaces.
            for (int i = 0; i < fileBytes.length; i++) {
                System.out.print (String.format("%02x", fileBytes[i]) + " ");
            } 
        }
        //Start Sending String
        byte[] sendStringBytes = new byte[0];
        // A null send string adds nothing, not even an empty record, so the stream goes straight
        // from the pre-action or file record to the wait record.
        if(otaScript.getSendString () != null){
            // getBytes() uses the platform default charset, so non-ASCII text can encode
            // differently between machines; the record is the text plus 4 bytes for length, op and
            // terminator.
            byte[] ss = otaScript.getSendString ().getBytes ();
            sendStringBytes = new byte[ss.length + 4];
            // As in the other string records, bytes 0 and 1 carry the length.
            // For "AT" the record is 6 bytes: 6, 0, op, 'A', 'T', 0.
            arr = ByteUtils.intToByteArray (sendStringBytes.length);
            ArrayUtils.reverse (arr);
            System.arraycopy (arr, 0, sendStringBytes, 0, arr.length);
            sendStringBytes[2] = ByteUtils.intToByte (NetcommSexOp.NETCOMMSEXOP_SEND.ordinal ());
            for (int i = 1; i <= ss.length; i++) {
                sendStringBytes[2 + i] = ss[i - 1];
            }
            // Closing zero terminates the text; the loop above fills bytes 3 through length minus
            // 2.
            sendStringBytes[sendStringBytes.length-1] = ByteUtils.intToByte (0);
        }
        try {
            outputStream.write (sendStringBytes);
        } catch (IOException e1) {
            LOGGER.error ("Unable to process sendStringBytes : "+otaScript);
        }
        //End Sending String
        //Set integer wait timeout
        byte[] waitTimeOutBytes = new byte[5];
        arr = ByteUtils.intToByteArray (waitTimeOutBytes.length);
        ArrayUtils.reverse (arr);
        System.arraycopy (arr, 0, waitTimeOutBytes, 0, arr.length);
        waitTimeOutBytes[2] = ByteUtils.intToByte (NetcommSexOp.NETCOMMSEXOP_WAIT.ordinal ());
       // Timeout fills bytes 3 and 4 low byte first, wt[1] then wt[0], matching the reversed
       // length fields; 300 (0x012C) gives 0x2C, 0x01, and zero gives 0, 0.
       if(otaScript.getTimeout () != 0){
           byte[] wt = ByteUtils.intToByteArray (otaScript.getTimeout ());
           waitTimeOutBytes[3] = wt[1];
           waitTimeOutBytes[4] = wt[0];
       }else{
           waitTimeOutBytes[3] = 0;
           waitTimeOutBytes[4] = 0;
       }
       try {
           outputStream.write (waitTimeOutBytes);
       } catch (IOException e1) {
           LOGGER.error ("Unable to process waitTimeOutBytes : "+otaScript);
       }
       //End Set integer wait timeout
       //Timeout Action
       byte[] timeOutActionBytes = new byte[4];
       arr = ByteUtils.intToByteArray (timeOutActionBytes.length);
       ArrayUtils.reverse (arr);
       System.arraycopy (arr, 0, timeOutActionBytes, 0, arr.length);
       timeOutActionBytes[2] = ByteUtils.intToByte (NetcommSexOp.NETCOMMSEXOP_TIMEOUT_ACTION.ordinal ());
       // Timeout-action record is 4, 0, op, and the ordinal of the action taken when the wait
       // expires.
       timeOutActionBytes[3] = ByteUtils.intToByte (otaScript.getTimeoutAction ().ordinal ());      
       try {
           outputStream.write (timeOutActionBytes);
       } catch (IOException e1) {
           LOGGER.error ("Unable to process timeoutAction : "+otaScript);
       }
       // End Timeout Action
       //Start Expect Success
       byte[] exPectStringOneBytes = new byte[0];
       // Success expect string has the send string's layout, is not trimmed, and is left out
       // entirely when null.
       if(otaScript.getExpectSuccessString () != null){
           byte[] es = otaScript.getExpectSuccessString ().getBytes ();
           exPectStringOneBytes = new byte[es.length + 4];
           arr = ByteUtils.intToByteArray (exPectStringOneBytes.length);
           ArrayUtils.reverse (arr);
           System.arraycopy (arr, 0, exPectStringOneBytes, 0, arr.length);
           exPectStringOneBytes[2] = ByteUtils.intToByte (NetcommSexOp.NETCOMMSEXOP_EXPECT1_STRING.ordinal ());
           for (int i = 1; i <= es.length; i++) {
               exPectStringOneBytes[2 + i] = es[i - 1];
           }
           exPectStringOneBytes[exPectStringOneBytes.length-1] = ByteUtils.intToByte (0);
       }
       try {
           outputStream.write (exPectStringOneBytes);
       } catch (IOException e1) {
           LOGGER.error ("Unable to process exPectStringOneBytes : "+otaScript);
       }
       //End Expect Success
       //Set expect success action
       byte[] expectActionOneBytes = new byte[4];
       arr = ByteUtils.intToByteArray (expectActionOneBytes.length);
       ArrayUtils.reverse (arr);
       System.arraycopy (arr, 0, expectActionOneBytes, 0, arr.length);
       expectActionOneBytes[2] = ByteUtils.intToByte (NetcommSexOp.NETCOMMSEXOP_EXPECT1_ACTION.ordinal ());
       expectActionOneBytes[3] = ByteUtils.intToByte (otaScript.getExpectSuccessAction ().ordinal ());
       try {
           outputStream.write (expectActionOneBytes);
       } catch (IOException e1) {
           LOGGER.error ("Unable to process expectActionOneBytes : "+otaScript);
       }
       //End set expect success action
       //Expect Failure String
       byte[] exPectStringTwoBytes = new byte[0];
       if(otaScript.getExpectFailureString () != null){
           // Unlike the send and success strings, the failure string is trimmed first, so leading
           // and trailing whitespace never reaches the output; an all-blank string still yields a
           // 4-byte record holding no text.
           byte[] es = otaScript.getExpectFailureString ().trim ().getBytes ();
           exPectStringTwoBytes = new byte[es.length + 4];
           arr = ByteUtils.intToByteArray (exPectStringTwoBytes.length);
           ArrayUtils.reverse (arr);
           System.arraycopy (arr, 0, exPectStringTwoBytes, 0, arr.length);
           exPectStringTwoBytes[2] = ByteUtils.intToByte (NetcommSexOp.NETCOMMSEXOP_EXPECT2_STRING.ordinal ());
           for (int i = 1; i <= es.length; i++) {
               exPectStringTwoBytes[2 + i] = es[i - 1];
           }
           exPectStringTwoBytes[exPectStringTwoBytes.length-1] = ByteUtils.intToByte (0);
       }
       try {
           outputStream.write (exPectStringTwoBytes);
       } catch (IOException e1) {
           LOGGER.error ("Unable to process exPectStringTwoBytes : "+otaScript);
       }
       //End Expect Failure String
       //Start Expect failure action
       byte[] expectActionTwoBytes = new byte[4];
       arr = ByteUtils.intToByteArray (expectActionTwoBytes.length);
       ArrayUtils.reverse (arr);
       System.arraycopy (arr, 0, expectActionTwoBytes, 0, arr.length);
       expectActionTwoBytes[2] = ByteUtils.intToByte (NetcommSexOp.NETCOMMSEXOP_EXPECT2_ACTION.ordinal ());
       // Written even when the failure string is null, as the success action is, so both action
       // records are always present.
       expectActionTwoBytes[3] = ByteUtils.intToByte (otaScript.getExpectFailureAction ().ordinal ());
       try {
           outputStream.write (expectActionTwoBytes);
       } catch (IOException e1) {
           LOGGER.error ("Unable to process expectActionTwoBytes : "+otaScript);
       }
       //End Expect Failure action
       byte[] allPacketDataBytes = outputStream.toByteArray ();
       // One extra slot at the front holds the ADD byte; with no file and all three strings null
       // the records total 5+4+5+4+4+4 = 26 bytes, making this array 27.
       byte[] completeCommandBytes = new byte[allPacketDataBytes.length+1];
       // The whole payload goes out behind one leading byte, the ordinal of NETCOMMSENDEXPECT_ADD,
       // and, as every command, behind its length and command code.
       completeCommandBytes[0] = ByteUtils.intToByte (NetcommSendExpect.NETCOMMSENDEXPECT_ADD.ordinal ());
       System.arraycopy (allPacketDataBytes, 0, completeCommandBytes, 1, allPacketDataBytes.length);
        // Final framing of the assembled array is left to the inherited SimpleCommand overload.
        return toByteArray (completeCommandBytes);
    }
    
    public static void main (String[] args) {
        
        
    }

}
