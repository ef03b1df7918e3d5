/*
 * Accepts upstream responses from Sargent locks, queues them, and processes them on a background
 * worker thread started by the repository constructor. The worker turns each response into a log
 * entry and finds the S2Door by the serial number the transformer exposes. If the door's
 * synchronization status allows it, the entry is enriched with origin, a clamped timestamp and
 * user data, then saved, sent or both depending on the upstream command, and lock or door state
 * attributes are updated. setDoorEventInterface must run before events are offered, because the
 * worker uses doorEventInterface without a null check.
 */
package com.assaabloy.shared.dsr.sargent.upstream;

import com.assaabloy.shared.dsr.dao.DAOException;
import com.assaabloy.shared.dsr.messaging.DsrEventMessage;
import com.assaabloy.shared.dsr.model.internal.AccessPointAttribute;
import com.assaabloy.shared.dsr.model.internal.Door;
import com.assaabloy.shared.dsr.model.internal.SynchronizationStatusVerifier;
import com.assaabloy.shared.dsr.model.internal.accesspointattribute.AccessPointDoorState;
import com.assaabloy.shared.dsr.model.internal.accesspointattribute.AccessPointLockState;
import com.assaabloy.shared.dsr.model.internal.log.AlarmLogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogCode;
import com.assaabloy.shared.dsr.model.internal.log.LogData;
import com.assaabloy.shared.dsr.model.internal.log.LogDataType;
import com.assaabloy.shared.dsr.model.internal.log.LogEntry;
import com.assaabloy.shared.dsr.model.internal.log.LogOriginType;
import com.assaabloy.shared.dsr.model.internal.log.LogToAlarmLogEntryTransformer;
import com.assaabloy.shared.dsr.model.util.EventQueue;
import com.assaabloy.shared.dsr.modules.DoorEventInterface;
import com.assaabloy.shared.dsr.sargent.S2Door;
import com.assaabloy.shared.dsr.sargent.UnsolicitedEventToLogDataTransformer;
import com.assaabloy.shared.dsr.sargent.log.LogMapperSxPx;
import com.assaabloy.shared.dsr.sargent.model.SargentUser;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumber;
import com.assaabloy.shared.dsr.sargent.r3.SerialNumberParser;
import com.assaabloy.shared.dsr.sargent.r3.generated.UpstreamCommand;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommand;
import com.assaabloy.shared.dsr.sargent.r3.response.ResponseCommandTypeHasdata;
import com.assaabloy.shared.dsr.sargent.repository.SargentDataModelRepository;
import com.assaabloy.stg.commons.collections.CollectionUtils;
import com.assaabloy.stg.commons.collections.Predicate;

import java.util.Calendar;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * @todo investigate thread start in constructor. Do we really need a thread once per instance?
 */
public class UnsolicitedEventHandler implements UpstreamEventHandler{

	private static final Logger LOGGER = LogManager.getLogger(UnsolicitedEventHandler.class);
    /**
     * Shared between the threads calling parseUpstreamEvent and the worker thread that polls it.
     */
    private EventQueue<ResponseCommand> eventQueue = new EventQueue<ResponseCommand>();
    /**
     * Null until setDoorEventInterface is called; the worker dereferences it for every processed
     * event.
     */
    private DoorEventInterface doorEventInterface;

    private SargentDataModelRepository sargentDataModelRepository;
    
    /**
     * Codes for which addAdditionalLogentryData skips the userNumber lookup and the one-time
     * use-count handling.
     */
    private static final EnumSet<LogCode> eventsToBeIgnoredForUser = EnumSet.of(
    	LogCode.COMMUNICATION_START,
    	LogCode.COMMUNICATION_END,
    	LogCode.COMMUNICATION_TIMEOUT,
    	LogCode.COMMUNICATION_ERROR,
    	LogCode.BATTERY_CHECK_ERROR
    );
    
    /**
     * Starts no worker thread and leaves the repository null, so events offered here are not
     * polled by this class's task.
     */
    public UnsolicitedEventHandler() {
	}
    
    @Override
	public void parseUpstreamEvent(ResponseCommand responseCommand) {

    	// Assumes every response is a ResponseCommandTypeHasdata; any other type throws
    	// ClassCastException back to the caller before anything is queued.
    	UpstreamCommand upstreamCommand = ((ResponseCommandTypeHasdata)responseCommand).getUpstreamCommand();
		if (LOGGER.isDebugEnabled()) 
			LOGGER.debug("Received upstream command : " + responseCommand);
		// Only remote auth requests are offered with the flag true; how the flag affects ordering
		// is decided inside EventQueue.
		if(upstreamCommand.equals(UpstreamCommand.UPSTREAMCOMMAND_RMTAUTHREQUEST)) {
			eventQueue.offer(responseCommand, true);
		} else {
			eventQueue.offer(responseCommand, false);
		}
    	
	}

    /**
     * Worker body: drains the shared queue for the lifetime of the handler.
     */
    private class UnsolicitedEvenTask implements Runnable {

		@Override
		public void run() {
			
			// No exit condition, so the thread runs until the JVM stops.
			while (true) {
				try {
					Object obj = eventQueue.poll();
					ResponseCommand responseCommand = (ResponseCommand)obj;
					// poll can yield null, which is skipped so the loop simply tries again.
					if(responseCommand!=null)
						parseUnsolicitedEvent((ResponseCommandTypeHasdata)responseCommand);
				} catch(Exception e) {
					// Catching here keeps one failing event from ending the loop; only the message
					// is logged, not the stack trace.
					LOGGER.warn("An Exception occurred while processing unsolicited event: "+e.getMessage());
				}
			}
		}
    }
    
    /**
     * The worker starts immediately, before setDoorEventInterface; an event processed in that gap
     * fails inside the worker and is only logged.
     */
    public UnsolicitedEventHandler(SargentDataModelRepository sargentDataModelRepository) {
    	this.sargentDataModelRepository = sargentDataModelRepository;
    	startProcessing();
    }
    
    /**
     * Each instance created through this constructor gets its own worker thread.
     */
    private void startProcessing(){
    	Thread thread = new Thread(new UnsolicitedEvenTask());
    	thread.start();
    }

    private void updateAccessPointLockState(Door accessPoint, LogCode logCode) {
        // The mapper returns null for codes that do not imply a lock state, in which case no
        // attribute update is sent.
        AccessPointLockState accessPointLockState = LogMapperSxPx.getAccessPointAccessPointLockState(logCode);
        if (accessPointLockState != null) {
        	Map<AccessPointAttribute, String> attributeStringMap = new EnumMap<AccessPointAttribute, String>(AccessPointAttribute.class);
        	attributeStringMap.put(AccessPointAttribute.LOCK_STATE, accessPointLockState.name());
        	// Unlike the door-state update, this uses the three-argument overload with true.
        	doorEventInterface.updateDoorAttributes(accessPoint.getId(), attributeStringMap , true);
        }
    }
    
    private void updateAccessPointDoorState(String doorId, LogCode logCode) {
        AccessPointDoorState accessPointDoorState = LogMapperSxPx.getAccessPointDoorState(logCode);
        if (accessPointDoorState != null) { 
	        Map<AccessPointAttribute, String> attributeStringMap = new EnumMap<AccessPointAttribute, String>(AccessPointAttribute.class);
	        attributeStringMap.put(AccessPointAttribute.DOOR_STATE, accessPointDoorState.name());
	        doorEventInterface.updateDoorAttributes(doorId, attributeStringMap);
        }
    }
    
	/**
	 * Runs on the worker thread; the transformer instance is per call, and its parsed serial
	 * number and upstream command are read back after transform.
	 */
	protected void parseUnsolicitedEvent(ResponseCommandTypeHasdata response) {

    	UnsolicitedEventToLogDataTransformer unsolicitedEventToLogDataTransformer = new UnsolicitedEventToLogDataTransformer();
    	LogEntry logEntry = unsolicitedEventToLogDataTransformer.transform(response);
    	
    	// Without a log entry or a serial number parser the event is dropped with no log output.
    	if (logEntry != null && unsolicitedEventToLogDataTransformer.getSerialNumberParser() != null) {
	    	SerialNumber serialNumber = SerialNumberParser.parseSerial(unsolicitedEventToLogDataTransformer.getSerialNumberParser().getValue());

	    	//Load S2Door using serialnumber
	    	S2Door s2door = sargentDataModelRepository.loadS2Door(serialNumber );
	    	
	    		// An unknown serial number also drops the event silently.
	    		if(s2door != null){
	    		
	    		// S2Door attribute MIDDLEWARE_DOOR_ID contains the dsr lockId on which is create eac auth.
	    		// From S2Door the dsr lockId is retrieved to be used in further communication within dsr
	    		String doorId = s2door.getMiddlewareDoorId();
	    		Door accessPoint = doorEventInterface.getAccessPoint(doorId);
	    		
				if(LOGGER.isDebugEnabled())
		    		LOGGER.debug("Processing Upstream Command : " + unsolicitedEventToLogDataTransformer.getUpstreamCommand()
		    				+ ", Serial Number : " + serialNumber);
	    		
	    		// When sending is not allowed, the entry is neither enriched, saved nor sent.
	    		if (SynchronizationStatusVerifier.isSendEventOrMessageAllowed(accessPoint)) {
	    		
	    			addAdditionalLogentryData(s2door, logEntry);
	        
		    		// Alarm records are saved as the plain log entry but sent as the alarm form,
		    		// and the door state is taken from the alarm entry's code.
		    		if (unsolicitedEventToLogDataTransformer.getUpstreamCommand().equals(UpstreamCommand.UPSTREAMCOMMAND_RMTALARMRECORD) ||
		    				unsolicitedEventToLogDataTransformer.getUpstreamCommand().equals(UpstreamCommand.UPSTREAMCOMMAND_RMTALARMRECORDV2) ) {
		    				logEntry.setRead(true);
		    				logEntry.setTempPrimaryKey(UUID.randomUUID().toString());
		    				LogToAlarmLogEntryTransformer transformer = new LogToAlarmLogEntryTransformer();
		    				AlarmLogEntry alarmLogEntry = transformer.transform(logEntry);
		    				//TODO save converted alarmlogentry here 
		    				doorEventInterface.saveLogs(new DsrEventMessage(logEntry), doorId);
		    				doorEventInterface.sendEvent(new DsrEventMessage(alarmLogEntry), doorId);
		    				updateAccessPointDoorState(doorId, alarmLogEntry.getCode());

		    		} else if (unsolicitedEventToLogDataTransformer.getUpstreamCommand() == UpstreamCommand.UPSTREAMCOMMAND_RMTEVENTLOGRECORD ||
		    				unsolicitedEventToLogDataTransformer.getUpstreamCommand() == UpstreamCommand.UPSTREAMCOMMAND_RMTDECLINEDRECORD ||
		    				unsolicitedEventToLogDataTransformer.getUpstreamCommand() == UpstreamCommand.UPSTREAMCOMMAND_RMTEVENTLOGRECORDV2 ||
		    				unsolicitedEventToLogDataTransformer.getUpstreamCommand() == UpstreamCommand.UPSTREAMCOMMAND_RMTDECLINEDRECORDV2 ) {
		    			// Event and declined records are marked read, given a random temporary
		    			// key, saved and sent in the same form, then lock state is updated.
		    			logEntry.setRead(true);				
		    			logEntry.setTempPrimaryKey(UUID.randomUUID().toString());
		    			doorEventInterface.saveLogs(new DsrEventMessage(logEntry), doorId);
		    			doorEventInterface.sendEvent(new DsrEventMessage(logEntry), doorId);
		    			updateAccessPointLockState(accessPoint, logEntry.getCode());
		
		    		} else if (unsolicitedEventToLogDataTransformer.getUpstreamCommand().equals(UpstreamCommand.UPSTREAMCOMMAND_RMTAUTHREQUEST)) {

		    			// Auth requests are only sent as an alarm entry: not saved, not marked
		    			// read, and no state update.
		    			LogToAlarmLogEntryTransformer transformer = new LogToAlarmLogEntryTransformer();
		    			AlarmLogEntry alarmLogEntry = transformer.transform(logEntry);
		    			doorEventInterface.sendEvent(new DsrEventMessage(alarmLogEntry), doorId);
		
		    		} else {
		    			// Any other command is saved but not sent.
		    			doorEventInterface.saveLogs(new DsrEventMessage(logEntry), doorId);
		    			updateAccessPointLockState(accessPoint, logEntry.getCode());
		    		}
	    		}
	    	}
    	}
    }
    
    
    /**
     * Mutates logEntry in place: sets its origin to the middleware door id, clamps future
     * timestamps, and attaches user data.
     */
    private void addAdditionalLogentryData(S2Door s2door, LogEntry logEntry) {
		logEntry.getOrigin().setOriginId(s2door.getMiddlewareDoorId());
		logEntry.getOrigin().setLogOriginType(LogOriginType.DOOR);
		
		Date currentDate = new Date();
		GregorianCalendar compareBufferCalendar = new GregorianCalendar(); 
		compareBufferCalendar.setTime(currentDate);
		// Buffer is now plus one day; timestamps beyond it are treated as invalid.
		compareBufferCalendar.add(Calendar.DAY_OF_MONTH, 1);		
		
		GregorianCalendar currentCalendar = new GregorianCalendar();
		currentCalendar.setTime(currentDate);		
			
		// Example: now is 10:00 on day 5, so the buffer is 10:00 on day 6; a timestamp of 11:00 on
		// day 6 is replaced with the current time, while 09:00 on day 6 is kept.
		if (logEntry.getTimeStamp().after(compareBufferCalendar)) {
			
			if (LOGGER.isDebugEnabled())
				LOGGER.debug(s2door.getMiddlewareDoorId() + ",log event time "+ logEntry.getTimeStamp().getTime() +" set to current date " + currentCalendar.getTime() + " for log event date greater than " + compareBufferCalendar.getTime());
					
			logEntry.setTimeStamp(currentCalendar);
		}
		
		if( eventsToBeIgnoredForUser.contains(logEntry.getCode()) == false) {
			//handle ONE-TIME user authentication
			List<LogData> logDataList = getLogDataByName(logEntry.getLogData(), "userNumber");
			if (!logDataList.isEmpty()) {
				LogData logData = logDataList.get(0);
				LogDataType originalLogDataType = logData.getValue();
				Long position = originalLogDataType.getIntValue();
				
		    	// Load user id using the door and user position
				String userId = null;
				// A position of zero or less skips the lookup and leaves userId null, so no user
				// data is added.
				if(position > 0L)
					 userId = retrieveUserIdByPosition(s2door, position.intValue());
		    	if (userId != null) {
					// The string data "userId" holds the repository user id, while setUserId below
					// receives the cardholder id.
					logEntry.addStringData("userId", userId);
		    		SargentUser user = retrieveUserByIds(s2door.getMiddlewareDoorId(),userId);
		    		if(user != null ){
		    			logEntry.setUserId(user.getCardholderId());						
		    			if(LogCode.ACCESS_GRANTED_ONE_TIME_USER.equals(logEntry.getCode()) ) {
		    				// Example: a stored use count of 3 becomes 2, which is written back to
		    				// the user, recorded as remainingUseCount and persisted with
		    				// updateUser.
		    				Integer remainingUseCount = user.getUseCount().getValue().intValue() - 1;
		    				user.getUseCount().setValue(remainingUseCount);						
		    				LogData logDataRu = new LogData("remainingUseCount", new LogDataType(Long.valueOf(remainingUseCount.longValue())));
		    				logEntry.getLogData().add(logDataRu);								
		    				sargentDataModelRepository.updateUser(user);				
		    				// The repository update has already happened; a failure in the EAC
		    				// auth update is logged and does not undo it.
		    				try{
		    					LOGGER.debug("Updating useCount for PoE Lock " + s2door.getMiddlewareDoorId() + " and userid " + userId);
		    					doorEventInterface.updateOneTimeAuthUseCount(s2door.getMiddlewareDoorId(), userId);
		    				}catch(Exception e){
		    					LOGGER.error("Exception while updating ONE_TIME useCount in EAC Auth for given lock " + s2door.getMiddlewareDoorId() + " and userid " + userId);
		    					LOGGER.error("UnsolicitedEventHandler exception is "+e.getMessage());
		    				}
		    			}
		    		}
		    	}
			}
		}	
    }
    
    /**
     * Returns null both when no user sits at the position and when the repository throws
     * DAOException, which is only debug-logged.
     */
    private String retrieveUserIdByPosition(S2Door s2Door, int position) {
    	String user = null;
    	
    	try {
    		user = sargentDataModelRepository.getUserIdByPosition(s2Door.getMiddlewareDoorId(),position);
    	} catch (DAOException e) {
    		LOGGER.debug("An exception occurred while getting user position: "+position+" for access point: "+s2Door.getMiddlewareDoorId());
    	}

    	if (user == null)
    		return null;
    	return user;
    }
    
    /**
     * Takes the first match from getUsersById; DAOException or an empty list yields null.
     */
    private SargentUser retrieveUserByIds( String doorId, String userId) {
    	SargentUser user = null;
    	List<SargentUser> userList;    	
    	
    	try {
    		userList = sargentDataModelRepository.getUsersById(doorId, userId);
    		if(!userList.isEmpty()) {
    			user = userList.get(0);
    		}
    	} catch (DAOException e) {
    		LOGGER.debug("An exception occurred while getting user id: "+userId+" for access point: "+doorId);
    	}

    	if (user == null)
    		return null;
    	return user;
    }
        
    /**
     * Matches log data whose name equals the given name exactly, case-sensitive.
     */
    private static class LogDataPredicate implements Predicate<LogData> {

        private final String logDataName;

        public LogDataPredicate(String logDataName) {
            this.logDataName = logDataName;
        }

        @Override
        public boolean evaluate(LogData logData) {
            return logData.getName().equals(logDataName);
        }

    }
    
    private List<LogData> getLogDataByName(List<LogData> logData, String logDataName) {
        // Returns the matching entries as a list; an empty list means the name was absent.
        return CollectionUtils.select(logData, new LogDataPredicate(logDataName));
    }
    
    /**
     * Must be called before any event reaches the worker thread.
     */
    @Override
	public void setDoorEventInterface(DoorEventInterface doorEventInterface) {
		this.doorEventInterface = doorEventInterface;
	}

}
