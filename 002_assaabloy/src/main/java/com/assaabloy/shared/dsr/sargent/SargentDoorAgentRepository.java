package com.assaabloy.shared.dsr.sargent;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.util.CopyOnWriteMap;

/**
 * Keeps two lookups for the same agents, by session id and by access point id. Writes are
 * synchronized on this repository, while reads go straight to the copy-on-write maps without
 * taking the lock.
 */
public class SargentDoorAgentRepository {
  private static final Logger LOGGER = LogManager.getLogger(SargentDoorAgentRepository.class);
	private final Map<Long,SargentDoorAgent> clientToDoorAgentMapping= new CopyOnWriteMap<>();
	private final Map<String,SargentDoorAgent> doorToDoorAgentMapping= new CopyOnWriteMap<>();
	private static final String FOR_SESSION_ID = " for session id: {}";
	public SargentDoorAgent getDoorAgentByDsrId(String id) {
			return doorToDoorAgentMapping.get(id);
	}

	public SargentDoorAgent getDoorAgentBySessionId(Long id) {
		return clientToDoorAgentMapping.get(id);
	}
	
	public Set<String> getAccessPointIds(){
	  return doorToDoorAgentMapping.keySet();
	}
	
	public Set<Long> getClientIds(){
	  return clientToDoorAgentMapping.keySet();
	}

	/**
	 * Replaces any agent already held under this session id or this access point id. The displaced
	 * agent's entry in the other map is dropped only if it still refers to that same instance, so
	 * a newer mapping held by the other map is kept.
	 */
	public synchronized void addDoorAgent(String dsrAccessPointId, Long sessionId, SargentDoorAgent doorAgent) {
	  	SargentDoorAgent oldDoorAgent = clientToDoorAgentMapping.put(sessionId,doorAgent);
	  	if (oldDoorAgent!=null){
	      String accessPointId = oldDoorAgent.getMiddlewareDoorId();
	      // Identity comparison, so a different agent that happens to be equal is left in place.
	      if (doorToDoorAgentMapping.get(accessPointId)==oldDoorAgent)
	  		  doorToDoorAgentMapping.remove(accessPointId);
	  	}
		  SargentDoorAgent oldDoorAgent2 = doorToDoorAgentMapping.put(dsrAccessPointId,doorAgent);
		  if (oldDoorAgent2!=null){
		    Long oldSessionId = oldDoorAgent2.getSessionId();
		    if (clientToDoorAgentMapping.get(oldSessionId)==oldDoorAgent2)
		        clientToDoorAgentMapping.remove(oldSessionId);
		  }
	}
	
	// This tries to remove the doorAgent for the session id specified.
	// If a DoorAgent was found, and a mapping of the door id to the door agent was found, and successfully removed, return the middleware door id; otherwise, return null.
  public String removeDoorAgentBySessionId(Long sessionId) {
  	synchronized(this) {
			SargentDoorAgent agent = null;
			if ( clientToDoorAgentMapping.containsKey(sessionId)) {
			  agent = clientToDoorAgentMapping.remove(sessionId);
			  LOGGER.debug("Removing client mapping from AgentFactory for session id: {}", sessionId);
			} else { 
			  LOGGER.info("Asked to remove non-existent client for for session id: {}", sessionId);
			}
			String toRemove = null;
			// The equals check keeps the door entry when the door is now held by a different
			// agent, even if this agent still appears elsewhere among the values.
			if (agent != null && doorToDoorAgentMapping.containsValue(agent)) {
	      if (doorToDoorAgentMapping.get(agent.getMiddlewareDoorId()).equals(agent)) {
	      	toRemove = agent.getMiddlewareDoorId(); 
	       	LOGGER.debug("Removed door agent {} mapped to door {}  for session id: {}", agent, toRemove, sessionId);
			  	doorToDoorAgentMapping.remove(toRemove);          		
	      }
			}
			return toRemove;
  	}
  }
  
  // This tries to remove the doorAgent for the AccessPointId specified.
  // If a DoorAgent was found, and a mapping of the session id to the door agent was found, and successfully removed, return the session id; otherwise, return 0.
  public Long removeDoorAgentByDsrAccesPointId(String dsrAccessPointId) {
   	synchronized(this){
			SargentDoorAgent agent = null;
			if ( doorToDoorAgentMapping.containsKey(dsrAccessPointId)) {
			  agent = doorToDoorAgentMapping.remove(dsrAccessPointId);
			  LOGGER.debug("Removing client mapping from AgentFactory: " + dsrAccessPointId);
			} else { 
			  LOGGER.info("Asked to remove non-existent client for session " + dsrAccessPointId);
			}
			Long toRemove = 0L;
			if (agent!=null && clientToDoorAgentMapping.containsValue(agent)) {
	      if (clientToDoorAgentMapping.get(agent.getSessionId()).equals(agent)) {
	    	toRemove = agent.getSessionId(); 
	       	LOGGER.debug("Removed door agent {} for session id: {}", agent, toRemove);
	       	clientToDoorAgentMapping.remove(toRemove);
	      }
			}
			return toRemove;
  	}
  }
  
  /**
   * Linear scan over all sessions. Returns the first session id whose agent equals the argument,
   * or null when none matches.
   */
  public Long getSessionIdByDoorAgent(SargentDoorAgent sargentDoorAgent) {
    for (Map.Entry<Long, SargentDoorAgent> entry : clientToDoorAgentMapping.entrySet()) {
      if (entry.getValue().equals(sargentDoorAgent)) {
        return entry.getKey();
      }
    }
    return null;
  }
}
