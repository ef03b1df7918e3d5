/*
 * Wraps a jSerialComm port: it opens the port at a baud rate shared by all instances, sends
 * newline-terminated UTF-8 commands, and collects newline-delimited replies from a listener thread
 * into a list that callers read and reset. Instances live in a static list indexed by number.
 * connectOrDisconnectToSerialPort acts as a toggle: it closes an open port, or else opens one,
 * sends *IDN? twice, and keeps the port only if the first reply matches the device-name rules.
 * Each open attaches a per-port log file handler, and close detaches it.
 */
package com.telratec.stmeter.utils;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.fazecast.jSerialComm.SerialPortMessageListener;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javafx.util.Pair;

public class SerialPortHandler {

    /**
     * Volatile because setUpLoggingToFile replaces it while the listener thread logs through it.
     */
    private volatile Logger log = Logger.getLogger( SerialPortHandler.class.getName() );
    FileHandler logFile;

    public Boolean serialPortOpen = false;
    SerialPort serialPort;
    String delimiterToSend = "\n";
    String delimiterToReceive = "\n";

    /**
     * Guarded by this instance's monitor. resetValues replaces the list instead of clearing it, so
     * a list returned earlier by getValues stops receiving new messages.
     */
    ArrayList<String> deviceMessages = new ArrayList<>();

    /**
     * Milliseconds to sleep after each write.
     */
    long delayAfterSend = 5;
    /**
     * Static, so a rate set for one instance applies to every instance's next open.
     */
    private static int baudrate = 9600;


    private static final class InstanceHolder {
        static final List<SerialPortHandler> INSTANCES = new ArrayList<SerialPortHandler>();
    }

    /**
     * The number is a list index and must not exceed the current size, or ArrayList.add throws
     * IndexOutOfBoundsException. Example: on an empty list, getInstance(0) creates and stores a
     * handler, and later calls return that same handler.
     */
    public static SerialPortHandler getInstance(int no) {
        if(InstanceHolder.INSTANCES.size() > no) {
            return InstanceHolder.INSTANCES.get(no);
        } else {
            final SerialPortHandler spHandler = new SerialPortHandler();
            InstanceHolder.INSTANCES.add(no,spHandler);
            return spHandler;
        }
    }

    private void setUpLoggingToFile()
    {
        try {

            // This block configure the logger with handler and formatter
            log = Logger.getLogger(SerialPortHandler.class.getName() + "." + serialPort.getSystemPortName());
            // Append mode keeps earlier sessions for this port in the same file under the working
            // directory.
            logFile = new FileHandler(System.getProperty("user.dir")+"/SerialPort"+serialPort.getSystemPortName()+".log", true);
            log.addHandler(logFile);
            SimpleFormatter formatter = new SimpleFormatter();
            logFile.setFormatter(formatter);

            log.info(serialPort.getSystemPortName() +" Communication Log:\n");


        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void openSerialPort(String portName)
    {
        serialPort = SerialPort.getCommPort(portName);

        serialPort.addDataListener(new MessageListener());

        if (serialPort != null) {
            serialPort.setBaudRate(baudrate);
            serialPort.openPort();
            serialPortOpen = true;
            setUpLoggingToFile();
        }
    }

    public Pair<Boolean, String> connectOrDisconnectToSerialPort(String deviceName, String port, int baudrate)
    {

        // This (false, "") result is what disconnects and caught exceptions return.
        Pair<Boolean, String> returnVal = new Pair<Boolean, String>(false,"");

        try {

            // If a port is already open, the call only disconnects and reports false.
            if (serialPortOpen == true)
            {
                closeSerialPort();
                return returnVal;
            }
            else {

                // connect to serial port
                setBaudRate(baudrate);
                openSerialPort(port);
                // Clears replies left from a previous session before identification.
                resetValues();

                // send to device *IDN?, check for result and return result
                sendSerialPort("*IDN?");
                Thread.sleep(500);
                sendSerialPort("*IDN?");
                Thread.sleep(500);
                ArrayList<String> values = getValues();

                System.out.println(deviceName.replace("1S","1"));
                // Since && binds tighter than ||, the "TH" test pairs only with its own term.
                // Example: name "ST100" with reply "X,TH100" matches through ST→TH. Any name
                // starting with "MPK" is accepted once any reply has arrived.
                if ((values.size() > 0) && (
                        (values.get(0).contains(deviceName)) ||
                        (values.get(0).contains(deviceName.replace("ST", ""))) || // for special devices
                        (values.get(0).contains(deviceName.replace("ST","TH"))) || // for special devices
                        (values.get(0).contains("TH")) && (values.get(0).contains(deviceName.replace("1S","1").replace("ST","TH"))) ||  // for special device
                        (deviceName.substring(0,3).equals("MPK")) // for MPK devices
                ))
                {
                    // On success the port stays open, and the buffer is cleared for later
                    // measurements.
                    returnVal = new Pair<Boolean, String>(true,values.get(0));
                    resetValues();
                    return returnVal;
                }

                else {

                    if (values.size() > 0)
                    {
                        // On failure the caller still gets whatever reply came back, then the port
                        // is closed.
                        returnVal = new Pair<Boolean, String>(false,values.get(0));
                    }
                    else {
                        returnVal = new Pair<Boolean, String>(false,"");
                    }

                    resetValues();
                    closeSerialPort();
                }

            }

        }
        catch (InterruptedException | IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        return returnVal;
    }

    public void closeSerialPort()
    {
        if (serialPortOpen == true)
        {
            serialPort.closePort();
            serialPortOpen = false;
            // Detaching the handler keeps later sessions on other ports out of this port's log
            // file.
            log.removeHandler(logFile);
            logFile.close();
        }
    }

    public ArrayList<String> refreshSerialPorts()
    {
        ArrayList<String> allPorts = new ArrayList<>();

        // Lists system port names; this does not depend on or change this instance's port.
        for (SerialPort port : SerialPort.getCommPorts()) {
            allPorts.add(port.getSystemPortName());
        }

        return allPorts;
    }

    public void sendSerialPort(String msg)
    {


        // Messages are silently dropped when no port is open.
        if (serialPort != null && serialPort.isOpen()) {

            log.info("->"+msg);

            // The delimiter is appended after logging, so the log shows the bare command.
            msg +=delimiterToSend ;
            byte[] bytesToWrite = msg.getBytes(StandardCharsets.UTF_8);
            serialPort.writeBytes(bytesToWrite, bytesToWrite.length);

            try {
                Thread.sleep(delayAfterSend);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void sendAndWaitForReadSerialPort(String message)
    {

    }

    public synchronized ArrayList<String> getValues()
    {
        // Returns the live list itself, which keeps growing until resetValues swaps it out.
        return deviceMessages;
    }

    public synchronized void resetValues()
    {
        deviceMessages = new ArrayList<>();
    }


    public static void setBaudRate(int new_baudrate)
    {
        // Zero is ignored and keeps the previous rate; a change takes effect only at the next
        // openSerialPort.
        if (new_baudrate != 0)
        {
            baudrate = new_baudrate;
        }
    }

    public static int getBaudRate()
    {
        return  baudrate;
    }


    private final class MessageListener implements SerialPortMessageListener
    {
        @Override public int getListeningEvents() { return SerialPort.LISTENING_EVENT_DATA_RECEIVED; }
        /**
         * Only the first character of the receive delimiter is used, so jSerialComm raises one
         * event per complete line.
         */
        @Override public byte[] getMessageDelimiter() { return new byte[] { (byte)delimiterToReceive.charAt(0) }; }
        @Override public boolean delimiterIndicatesEndOfMessage() { return true; }
        @Override
        public void serialEvent(SerialPortEvent event)
        {
            byte[] delimitedMessage = event.getReceivedData();
            String message = new String(delimitedMessage, StandardCharsets.UTF_8);
            // Stripping both CR and LF turns a "\r\n"-terminated reply into bare text.
            String messageNoDelim = message.replace("\n", "").replace("\r","");
            // Locks the same monitor as getValues and resetValues, so an append cannot interleave
            // with a list swap.
            synchronized (SerialPortHandler.this) {
                deviceMessages.add(messageNoDelim);
            }
            log.info("<-"+messageNoDelim);
        }
    }
}
