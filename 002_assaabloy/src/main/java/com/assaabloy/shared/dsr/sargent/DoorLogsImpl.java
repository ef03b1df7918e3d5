package com.assaabloy.shared.dsr.sargent;

import com.assaabloy.shared.dsr.dao.EntityNotFoundDAOException;
import com.assaabloy.shared.dsr.exception.AccessPointIsBusyException;
import com.assaabloy.shared.dsr.exception.DoorCommunicationException;
import com.assaabloy.shared.dsr.exception.DoorTimeoutCommunicationException;
import com.assaabloy.shared.dsr.exception.UnrecoverableDoorCommunicationException;
import com.assaabloy.shared.dsr.exception.UnrecoverableDsrRuntimeException;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogData;
import com.assaabloy.shared.dsr.model.internal.log.LogDataType;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogOriginType;
import com.assaabloy.shared.dsr.modules.DoorLogs;
import com.assaabloy.shared.dsr.sargent.model.SargentUser;
import com.assaabloy.shared.dsr.sargent.r3.command.Command;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandAlarmLogDump;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandClearNvram;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandDeclinedLogDump;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandEventLogDump;
import com.assaabloy.shared.dsr.sargent.r3.command.CommandMfgCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.CmdCommand;
import com.assaabloy.shared.dsr.sargent.r3.generated.NvramClearOptions;
import com.assaabloy.shared.dsr.sargent.r3.generated.NvramDumpSelect;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamCommand;
import com.assaabloy.shared.dsr.sargent.r3.mfg.CommandDumpNVRAM;
import com.assaabloy.shared.dsr.sargent.r3.mfg.ManufacturingCommand;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.AlarmLogFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.DeclinedLogFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.EventLogFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.NvramFieldParser;
import com.assaabloy.shared.dsr.sargent.r3.queryfield.NvramLogRecord;
import com.assaabloy.shared.dsr.sargent.repository.SargentDataModelRepository;
import com.assaabloy.stg.commons.collections.CollectionUtils;
import com.assaabloy.stg.commons.collections.Predicate;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles retrieval of logs from door
 *
 */
public class DoorLogsImpl implements DoorLogs {
	private static final String NVRAM_IMAGE_BACKUP_FILE_TYPE = ".bin";
    private static final Logger LOGGER = LogManager.getLogger(DoorLogsImpl.class);
    
    private final SargentDoorAgent sargentDoorAgent;
    /**
     * This property key selects the backup directory when the caller gives no path.
     */
    private static final String DSR_NVRAM_BACKUP_LOCATION = "dsr.nvram.backup.location";
    private static final String DEFAULT_LOCATION_NVRAM_BACKUP_LOCATION = "C:\\ProgramData\\ASSAABLOY\\DSR\\NvramImageBackup";
    /**
     * The placeholders are the door serial number and firmware version.
     */
    private static final String DEFAULT_NVRAM_IMAGE_FILE_NAME_FORMAT = "%1s_%2s"+NVRAM_IMAGE_BACKUP_FILE_TYPE;
    /**
     * These codes are skipped when user data is attached to log entries.
     */
    private static final EnumSet<LogCode> eventsToBeIgnoredForUser = EnumSet.of(LogCode.COMMUNICATION_START, LogCode.COMMUNICATION_END,
    		LogCode.COMMUNICATION_TIMEOUT, LogCode.COMMUNICATION_ERROR, LogCode.BATTERY_CHECK_ERROR);
    /**
     * Constructor
     * 
     * @param sargentDoorAgent Reference to door agent to execute commands on door
     */
    DoorLogsImpl(final SargentDoorAgent sargentDoorAgent) {
        this.sargentDoorAgent = sargentDoorAgent;
    }

    
    /**
     * Retrieves logs from door if existing within date range specified and clears the alarm, declined and
     * event logs on the door afterwards.
     * 
     * @param startDate Start date to retrieving logs from. If null while an end date is given, logs from the minimal supported date will be retrieved.
     * @param endDate End date to retrieve logs from. If null while a start date is given, logs up to 5 years from now will be retrieved
     * @return List of all log entries registered for the requested period. The list will be empty if no log entries exists. 
     * @throws DoorCommunicationException Exception during communication with the door
     * @throws UnrecoverableDoorCommunicationException Exception during communication with the door
     * @throws AccessPointIsBusyException Door is busy in other operation and cannot execute this operation at this time
     */
    @Override
    public List<LogEntry> getLogs(final Date startDate, final Date endDate) throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException,
            AccessPointIsBusyException {
    	final String doorId = getMiddlewareDoorId(); 
    	if (LOGGER.isDebugEnabled()) {
    		LOGGER.debug("Dump logs, inspecting startDate: {} and endDate {} for door id: {}", startDate, endDate, doorId);
    	}
        long startTime = System.currentTimeMillis();
        List<LogEntry> logEntryList = new LinkedList<LogEntry>();

        // Enhanced mode uses the V2 dump commands. Results are always collected in the order
        // alarm, declined, then event.
        if (sargentDoorAgent.isEnhancedMode()) {
        	LOGGER.debug("For door id {} fetching logEntryList in enhanced mode",doorId); 
            logEntryList.addAll(getLogsByDate(UpstreamCommand.UPSTREAMCOMMAND_DUMPALARMLOGV2, startDate, endDate));
            logEntryList.addAll(getLogsByDate(UpstreamCommand.UPSTREAMCOMMAND_DUMPDECLINEDLOGV2, startDate, endDate));
            logEntryList.addAll(getLogsByDate(UpstreamCommand.UPSTREAMCOMMAND_DUMPEVENTLOGV2, startDate, endDate));

        } else {
        	LOGGER.debug("For door id {} fetching logEntryList in normal mode",doorId); 
        	logEntryList.addAll(getLogsByDate(UpstreamCommand.UPSTREAMCOMMAND_DUMPALARMLOG, startDate, endDate));
        	logEntryList.addAll(getLogsByDate(UpstreamCommand.UPSTREAMCOMMAND_DUMPDECLINEDLOG, startDate, endDate));
        	logEntryList.addAll(getLogsByDate(UpstreamCommand.UPSTREAMCOMMAND_DUMPEVENTLOG, startDate, endDate));
        }
        LOGGER.debug("For door id {}  size of logEntryList {}",doorId,logEntryList.size()); 
        
        Date currentDate = new Date(); 		// as Date
        GregorianCalendar compareBufferCalendar = new GregorianCalendar();
        compareBufferCalendar.setTime(currentDate);  	
        // Entries stamped more than one day after the current clock are pulled back to the current
        // time. For example, at 10 Mar 12:00 the limit is 11 Mar 12:00, so an entry at 11 Mar
        // 13:00 becomes 10 Mar 12:00, while one at 11 Mar 11:00 is kept as is.
        compareBufferCalendar.add(Calendar.DATE, 1);  // add 1 more date to the clock date 
               
        GregorianCalendar currentCalendar = new GregorianCalendar();
        currentCalendar.setTime(currentDate);  				// set timeStamp = clock date   
     
        int dateUpdateCnt = 0;

        for (LogEntry logEntry : logEntryList) {
        	if (logEntry.getTimeStamp().after(compareBufferCalendar)) 
        	{
        		logEntry.setTimeStamp(currentCalendar);
        		dateUpdateCnt++;
        	}
        	// Every entry's origin is overwritten with this door's id and the DOOR type, whatever
        	// the parser set.
        	logEntry.getOrigin().setOriginId(getMiddlewareDoorId());
        	logEntry.getOrigin().setLogOriginType(LogOriginType.DOOR);
        }
        
        LOGGER.info("For door id {}, No of log events {} set to current date  {} for log event date greater than {} ", doorId,dateUpdateCnt,currentCalendar.getTime(),compareBufferCalendar.getTime()); 

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Elapsed time for retrieving logs : " + (System.currentTimeMillis() - startTime) / 1000 + " seconds: " + doorId);
            LOGGER.debug("For door id {} size of logEntryList returning {}",doorId,logEntryList.size()); 
        }
        // This runs after all three dumps, even when they returned nothing. If any dump throws,
        // this line is never reached, so the door keeps its logs.
        clearLogs();	// Always clear the NVRAM logs when logs are extracted
        return logEntryList;
    }

    /**
     * Removes all alarm, declined and event logs on door.
     * 
     * @throws DoorCommunicationException Exception during communication with the door
     * @throws UnrecoverableDoorCommunicationException Exception during communication with the door
     * @throws AccessPointIsBusyException Door is busy in other operation and cannot execute this operation at this time
     */
    @Override
    public void clearLogs() throws UnsupportedOperationException, DoorCommunicationException, UnrecoverableDoorCommunicationException, AccessPointIsBusyException {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Clearing alarm-, declined- and event-logs: " + getMiddlewareDoorId());
        }
        NvramClearOptions clearOptions[] = { NvramClearOptions.NVRAMCLEAROPTIONS_ALARMLOG, NvramClearOptions.NVRAMCLEAROPTIONS_DECLINEDLOG, NvramClearOptions.NVRAMCLEAROPTIONS_EVENTLOG };
        long startTime = System.currentTimeMillis();
        clearNvram(clearOptions);
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Elapsed time for clearing logs : " + (System.currentTimeMillis() - startTime) / 1000 + " seconds: " + getMiddlewareDoorId());
        }
    }

    /**
     * Helper function to allow generic retrieval of log entries from door by date during a given period.
     *
     * @param upstreamCommand specifying the alarm log, declined log or event log dump command
     * @param startDate the start date for the log dump query
     * @param endDate the end date for the log dump query
     * @return The collection of log entries matching the query attributes
     */
    private Collection<LogEntry> getLogsByDate(final UpstreamCommand upstreamCommand, Date startDate, Date endDate)  throws UnsupportedOperationException, DoorCommunicationException  {

    	String middlewareDoorId = getMiddlewareDoorId(); 
    	LOGGER.debug("For door id {} inside getLogsByDate method with upstreamCommand {} and start date {}  and end date {} ",middlewareDoorId,upstreamCommand,startDate, endDate);

        // If both dates are null, they are passed to the dump command unchanged.
        if ((startDate == null) && (endDate != null)) {
            startDate = SargentDoorAgentProperties.MINIMAL_DATE;
        }
        if ((startDate != null) && (endDate == null)) {
        	// No end date specified by caller, use five years from now
            final long fiveYears = 1000L * 3600L * 24L * 365L * 5L;
            endDate = new Date(new Date().getTime() + fiveYears);
        }
        // This applies to caller-supplied start dates as well as ones defaulted above.
        if ((startDate != null) && startDate.before(SargentDoorAgentProperties.MINIMAL_DATE)) {
        	// Start dates older than the minimal date are raised to the minimal date
            startDate = SargentDoorAgentProperties.MINIMAL_DATE;
        }
        LOGGER.debug("For door id {} updated start date {} and end date {}",middlewareDoorId ,startDate, endDate);
        

        List<Command> commandList = new ArrayList<Command>();
        ResponseDataListObserver observer;
        Command command;
        // The V2 flag comes from the agent's current mode, not from which enum constant was passed
        // in.
        boolean isV2Log = sargentDoorAgent.isEnhancedMode();

        switch (upstreamCommand) {
        case UPSTREAMCOMMAND_DUMPALARMLOGV2:
        case UPSTREAMCOMMAND_DUMPALARMLOG:
            command = new CommandAlarmLogDump(startDate, endDate, isV2Log);
            observer = new ResponseEventObserver<>(sargentDoorAgent, command, upstreamCommand, new AlarmLogFieldParser());
            break;
        case UPSTREAMCOMMAND_DUMPDECLINEDLOGV2:
        case UPSTREAMCOMMAND_DUMPDECLINEDLOG:
            command = new CommandDeclinedLogDump(startDate, endDate, isV2Log);
            observer = new ResponseEventObserver<>(sargentDoorAgent, command, upstreamCommand, new DeclinedLogFieldParser());
            break;
        case UPSTREAMCOMMAND_DUMPEVENTLOGV2:
        case UPSTREAMCOMMAND_DUMPEVENTLOG:
            command = new CommandEventLogDump(startDate, endDate, 0, isV2Log);
            observer = new ResponseEventObserver<>(sargentDoorAgent, command, upstreamCommand, new EventLogFieldParser());
            break;
        default:
            // An unsupported command returns an empty list without sending anything to the door.
            return new ArrayList<LogEntry>();
        }
        commandList.add(command);
        
        // Observing starts before the send so that responses arriving right after the command are
        // not missed.
        observer.startObserving();
        sendToDoorWithoutHandshake(commandList);

        LOGGER.debug("For door id {} observer {}",middlewareDoorId ,observer.getValues());
       
        
        // This is 24 hours in milliseconds (24 * 3600 * 1000), so a full log dump is effectively
        // allowed to run that long.
        final int waitingTime = 86400000;
        LOGGER.debug("For door id {} wating time for response from command in milli seconds {}",middlewareDoorId ,waitingTime);

        if (!waitForCommand(observer, waitingTime, commandList)) {
        	// The warnings are only written when debug is enabled. The timeout exception is thrown
        	// either way.
        	if (LOGGER.isDebugEnabled()) {
        		LOGGER.warn("Timed out while waiting for cylinder response: {} ",getMiddlewareDoorId());
        		LOGGER.warn("DoorTimeoutCommunicationException for door " + middlewareDoorId + " sending command  " + command.getCommand() + ": " + middlewareDoorId);
        	}
        	throw new DoorTimeoutCommunicationException(getMiddlewareDoorId());
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("All log entries received, parsing...{}", middlewareDoorId);
        }

        List<LogEntry> entries;
        // These cases must mirror the first switch, so each dump is parsed by its matching record
        // parser.
        switch (upstreamCommand) {
        case UPSTREAMCOMMAND_DUMPALARMLOGV2:
        case UPSTREAMCOMMAND_DUMPALARMLOG:
        	 entries = SargentLogParser.parseAlarmRecord(observer.getValues());
             return addAdditionalLogEntryData(entries,middlewareDoorId);
        case UPSTREAMCOMMAND_DUMPDECLINEDLOGV2:
        case UPSTREAMCOMMAND_DUMPDECLINEDLOG:
            entries = SargentLogParser.parseDeclinedRecord(observer.getValues());
            return addAdditionalLogEntryData(entries,middlewareDoorId);
        case UPSTREAMCOMMAND_DUMPEVENTLOGV2:
        case UPSTREAMCOMMAND_DUMPEVENTLOG:
        	 entries = SargentLogParser.parseEventLogRecord(observer.getValues());
             return addAdditionalLogEntryData(entries,middlewareDoorId);
        default:
            return new ArrayList<LogEntry>();
        }
       
    }

    private void clearNvram(final NvramClearOptions[] clearOptions) {
        Command commandClearNvram = new CommandClearNvram(clearOptions);
        List<Command> commandList = new ArrayList<Command>();
        // The clear command carries its own sequence number from the agent. The dump commands
        // above set none here.
        commandClearNvram.setSequenceNumber(generateSequenceNumber());
        commandList.add(commandClearNvram);

        ResponseObserver observer = responseObserverFactory().createResponseOkObserver(sargentDoorAgent, commandClearNvram);
        observer.startObserving();
        sendToDoorWithoutHandshake(commandList);
        // Clearing uses the extended response timeout from the agent properties, not the 24-hour
        // dump wait.
        if (!waitForCommandExtended(observer, commandList)) {
            LOGGER.warn("DoorTimeoutCommunicationException for door " + getMiddlewareDoorId() + " sending command  " + CmdCommand.CMD_CLEARNVRAM);
            throw new DoorTimeoutCommunicationException(getMiddlewareDoorId());
        }
    }

    /**
     * Adds additional log entry data that were not included on door into the log entry
     * 
     * @param logEntries List of log entries to add data to
     * @param doorId	 Unique door ID
     * @return List of entries updated with additional log data
     */
    private List<LogEntry> addAdditionalLogEntryData(final List<LogEntry> logEntries, final String doorId) {
		LOGGER.debug("For door id {}  fetching additional Log Entry Data",getMiddlewareDoorId());

    	for (LogEntry logEntry : logEntries) {
            // Communication and battery-check events carry no user, so no user lookup is done for
            // them.
            if (!eventsToBeIgnoredForUser.contains(logEntry.getCode())) {
	    		// Only the first userNumber value is used.
	    		List<LogData> logDataList = getLogDataByName(logEntry.getLogData(), "userNumber"); 
	    		if (!logDataList.isEmpty()) {
	    			LogData logData = logDataList.get(0);
	    			final LogDataType originalLogDataType = logData.getValue();
	    			final Long position = originalLogDataType.getIntValue();
	    			SargentUser sargentUser = null;
	    			// Positions of 0 or below mean no user, so no repository lookup is made.
	    			if (position > 0) {
	    				sargentUser = retrieveUserByPosition(doorId, position.intValue());

	    			}
		            if (sargentUser != null) {
		            	logEntry.addStringData("userId", sargentUser.getUserId());
		            	// The entry gets both the door-side user id, as string data, and the
		            	// cardholder id.
		            	logEntry.setUserId(sargentUser.getCardholderId());
		            }
	    		}
            }
        }
        // One-time users are handled after user ids are attached, and only for entries of this
        // dump.
        Map<Integer, List<LogEntry>> userLogEntriesMap = parseUserOneTimeLogEntries(logEntries);
        handleOneTimeLogEntries(userLogEntriesMap);
		LOGGER.debug("For door id {} additional Log Entry Data size {}",getMiddlewareDoorId(),logEntries.size());

        return logEntries;
    }

    /**
     * Loops through logs and groups the one time user access entries by user position
     *
     * @param logs Collection of logs
     * @return Map of user positions and the one time access log entries of each user
     */
	private Map<Integer, List<LogEntry>> parseUserOneTimeLogEntries(List<LogEntry> logs) {
        Map<Integer, List<LogEntry>> userUsedCount = new HashMap<Integer, List<LogEntry>>();
		for (final LogEntry entry : logs) {
			  if (LogCode.ACCESS_GRANTED_ONE_TIME_USER.equals(entry.getCode())) {
				  // Entries with no userNumber are grouped under key 0. If an entry has several
				  // userNumber values, the last one wins.
				  Integer user = 0;
				  for (LogData logData : entry.getLogData()) {
					  if ("userNumber".equals(logData.getName())) {
						  user = logData.getValue().getIntValue().intValue();
					  }
				  }
				  if (!userUsedCount.containsKey(user)) {
					  userUsedCount.put(user, new LinkedList<LogEntry>());
				  }
				  List<LogEntry> logEntries = userUsedCount.get(user);
				  logEntries.add(entry);
			  }
		}
		return userUsedCount;
	}

    /**
     * Handle one time entries: decrements the use count of each found user, adds the remaining use count
     * to the log entries and updates the user.
     *  
     * @param usersOneTimeLogEntries All one time entries sorted for each individual user
     */
	private void handleOneTimeLogEntries(Map<Integer, List<LogEntry>> usersOneTimeLogEntries) {
		for (final Map.Entry<Integer, List<LogEntry>> entry : usersOneTimeLogEntries.entrySet()) {
			
	        // Key 0 is looked up here too, with no positive-position check as in
	        // addAdditionalLogEntryData.
	        SargentUser sargentUser = retrieveUserByPosition(getMiddlewareDoorId(), entry.getKey().intValue());
	        if (sargentUser != null) {
	        	for (LogEntry logEntry : entry.getValue()) {
	        		// The use count drops by one per logged entry, and each entry records the
	        		// count left after it. For example, a count of 5 with two entries stamps them
	        		// 4 and 3, and the user is saved with 3.
	        		Integer remainingUseCount = sargentUser.getUseCount().getValue() - 1;
	        		sargentUser.getUseCount().setValue(remainingUseCount);
	        		LogData logData = new LogData("remainingUseCount", new LogDataType(Long.valueOf(remainingUseCount)));
	        		logEntry.getLogData().add(logData);
	        	}
				LOGGER.debug("For door id {} Updating user",getMiddlewareDoorId());

	            // The user is persisted once, after all of its entries have been counted down.
	            sargentDataModelRepository().updateUser(sargentUser);
	        }
		}
	}

	/**
	 * Returns all entries with the same name from a collection of log data
	 * 
	 * @param logData All log data to search through
	 * @param logDataName Name of log data to filter on 
	 * @return Log data with the given name
	 */
    private List<LogData> getLogDataByName(final List<LogData> logData, final String logDataName) {
    	return CollectionUtils.select(logData, new LogDataPredicate(logDataName));
    }
    
    private static class LogDataPredicate implements Predicate<LogData> { 
		private final String logDataName;

		public LogDataPredicate(String logDataName) {
    		this.logDataName = logDataName;
    	}

    	@Override
    	public boolean evaluate(LogData logData) { 
    		// Names match exactly and case-sensitively.
    		return logData.getName().equals(logDataName);
    	}
    }


    /**
     * Helper function to find user id in DSR by door id and user position
     *  
     * @param doorId Door ID
     * @param position User position
     * @return User ID if found in DSR, else null
     */
    private String retrieveUserIdByPosition(final String doorId, final int position) {
        String user = null;
        try {
            user = sargentDataModelRepository().getUserIdByPosition(doorId, position);
        } catch (EntityNotFoundDAOException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("User is not found by door " + doorId + " position " + position + " while retrieving :{}", e);
            }
        }
        return user;
    }    
    
    /**
     * Helper function to find user in DSR by door id and user position
     *  
     * @param doorId Door ID
     * @param position User position
     * @return User if found in DSR, else null
     */
    private SargentUser retrieveUserByPosition(final String doorId, final int position) {
        SargentUser user = null;
    	LOGGER.debug("Retriving User for the door {} and position {}",doorId,position);
        try {
            user = sargentDataModelRepository().getUserByPosition(doorId, position);
        } catch (EntityNotFoundDAOException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("User is not found by door " + doorId + " position " + position + " while retrieving :{}", e);
            }
        }
        return user;
    }    

    /**
     * Find user entities by user id
     * 
     * @param doorId Unique door id to find user on
     * @param userId User ID to search for
     * @return Matching user
     */
    private SargentUser retrieveUserById(final String doorId, final String userId) {
    	SargentUser user = null;
        try {
            List<SargentUser> userList = sargentDataModelRepository().getUsersById(doorId, userId);
            if (!userList.isEmpty()) {
            	// An empty result and a not-found exception both give null.
            	user = userList.get(0);
            }
        } catch (EntityNotFoundDAOException e) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("User is not found by user id " + userId + " while retrieving :{}", e);
            }
        }
        return user;
    }

    /**
     * Delegate for Sargent door agent
     */
    private void sendToDoorWithoutHandshake(final List<Command> commandList) {
    	sargentDoorAgent.sendToDoorWithoutHandshake(commandList);
    }

    /**
     * Delegate for Sargent door agent
     */
    private boolean waitForCommand(final ResponseDataListObserver observer, final int timeout, final List<Command> commandList) {
        return sargentDoorAgent.waitForCommand(observer, timeout, commandList);
    }
    
    /**
     * Delegate for Sargent door agent
     */
    private boolean waitForCommandExtended(final ResponseObserver observer, final List<Command> commandList) {
        return sargentDoorAgent.waitForCommand(observer, sargentDoorAgentProperties().getIpr3ResponseTimeoutExtended(), commandList);
    }
    
    /**
     * Delegate for Sargent door agent
     */
    private String getMiddlewareDoorId() {
        return sargentDoorAgent.getMiddlewareDoorId();
    }

    /**
     * Delegate for Sargent door agent
     */
    private SargentDataModelRepository sargentDataModelRepository() {
        return sargentDoorAgent.getSargentDataModelRepository();
    }

    /**
     * Delegate for Sargent door agent
     */
    private ResponseObserverFactory responseObserverFactory() {
        return sargentDoorAgent.getResponseObserverFactory();
    }

    /**
     * Delegate for Sargent door agent
     */
    private int generateSequenceNumber() {
       return sargentDoorAgent.generateSequenceNumber();
    }

    /**
     * Delegate for Sargent door agent
     */
    private SargentDoorAgentProperties sargentDoorAgentProperties() {
        return sargentDoorAgent.getSargentDoorAgentProperties();
    }

    

    /**
     * Extracts NVRAM image from an access point and saves it in specified location and with specified file name.
     * 
     * @param filePath File path to save NVRAM image dump
     * @param fileName File name to save NVRAM image dump
     * 
     * @see com.assaabloy.shared.dsr.modules.DoorLogs#extractAndSaveNvramImageForAccessPoint(java.lang.String, java.lang.String)
     */
	@Override
	public void extractAndSaveNvramImageForAccessPoint(String filePath, String fileName) throws DoorTimeoutCommunicationException {
		String accessPointId = sargentDoorAgent.getMiddlewareDoorId();
		Door door = null;
		List<Command> commands = new ArrayList<Command>();
			
		// The door is read before the dump because its serial number and firmware version may be
		// needed for the default file name.
		door = sargentDoorAgent.getDoorEventInterface().getAccessPoint(accessPointId);
		ManufacturingCommand nvramDump = new CommandDumpNVRAM(NvramDumpSelect.NVRAMDUMPSELECT_ALL);
		Command command = new CommandMfgCommand(nvramDump);
		commands.add(command);
		ResponseDataListObserver observers = new ResponseEventObserver<>(sargentDoorAgent, command, UpstreamCommand.UPSTREAMCOMMAND_DUMPNVRAMRLE,
				new NvramFieldParser());
		observers.startObserving();
		sendToDoorWithoutHandshake(commands);
		// A full NVRAM dump waits with the agent's double-extended timeout.
		if (!waitForCommandDoubleExtended(observers, commands)) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.warn("Timed out while waiting for cylinder response: " + accessPointId);
				LOGGER.warn("DoorTimeoutCommunicationException for door " + getMiddlewareDoorId() + " sending command  " + command.getCommand() + ": " + getMiddlewareDoorId());
			}

			throw new DoorTimeoutCommunicationException(getMiddlewareDoorId());
		}

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("All log entries received, parsing... : " + getMiddlewareDoorId());
		}

				
		List<NvramLogRecord> values = observers.getValues();
		
		// This assumes at least one record was received.
		LOGGER.info("Number of nvram image backup records received : "+ values.size() + " with last record : "+values.get(values.size()-1));

		if (filePath == null || filePath.isEmpty()) {
			filePath = sargentDoorAgent.getDsrProperties().getProperty(DSR_NVRAM_BACKUP_LOCATION,DEFAULT_LOCATION_NVRAM_BACKUP_LOCATION);
		}
		
		if (fileName == null || fileName.isEmpty()) {
			
			String serialNumber = door.getSerialNumber();
			String firmwareVersion = door.getAttribute(AccessPointAttribute.FIRMWARE_VERSION);
			// "%1s" means a minimum width of 1, so the arguments are used in order. For example,
			// serial 12345 and firmware 1.2 give "12345_1.2.bin".
			fileName = String.format(DEFAULT_NVRAM_IMAGE_FILE_NAME_FORMAT, serialNumber, firmwareVersion);
		}
		
		File file = checkFileName(filePath, fileName);
		
		try {
			// This write overwrites the file with the "RLE" header. Every record after it is
			// appended in the order received.
			FileUtils.writeByteArrayToFile(file, "RLE".getBytes());

			for(NvramLogRecord record : values){
				FileUtils.writeByteArrayToFile(file, record.getResponseArray(), true);
			}
		}catch (Exception e){
			LOGGER.info("Exception occured during nvram dump process : "+e);
			throw new UnrecoverableDsrRuntimeException(e);
		}
	}


	/**
	 * Finds a file name in the given path that does not exist yet by adding a counter to the file name.
	 * 
	 * @param filePath Directory of the file
	 * @param fileName Requested file name
	 * @return File that does not exist yet
	 */
	private File checkFileName(final String filePath, final String fileName) {
		File file = null;
		boolean fileCreated = false;
		int counter = 1;
		String temp = fileName;
		while(!fileCreated){
			file = new File(filePath  + File.separator + temp);
			if(file.exists()){
				// The counter goes before the extension. For example, "A.bin" becomes "A_1.bin",
				// then "A_2.bin". The counter is always built from the original name, and replace
				// changes every ".bin" in it.
				if (fileName.contains(NVRAM_IMAGE_BACKUP_FILE_TYPE)) {
					temp = fileName.replace(NVRAM_IMAGE_BACKUP_FILE_TYPE, "_" + (counter++) + NVRAM_IMAGE_BACKUP_FILE_TYPE);
				} else {
					// Names without ".bin" get the counter appended, for example "dump_1".
					temp = fileName + "_" + (counter++);
				}
			}
			else fileCreated = true;
		}
		return file;
	}
    private boolean waitForCommandDoubleExtended(final ResponseObserver observer, final List<Command> commandList) {
        return sargentDoorAgent.waitForCommand(observer, sargentDoorAgent.getR3Timeout(TimeOutType.DOUBLE_EXTENDED), commandList);
    }
}
