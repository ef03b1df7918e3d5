package com.assaabloy.shared.dsr.sargent;

import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.mina.util.CopyOnWriteMap;

/**
 * Handles the one to one mapping between session and door agent instances
 * and the mappings from door to door agent and door agent to session.
 */
public class SargentDoorAgentRepository {
	
	private final static Logger LOGGER = LogManager.getLogger(SargentDoorAgentRepository.class);
	
	/**
	 * Both maps hold the same agents, one per session and one per door. Writes that touch both
	 * maps are made under this object's lock so the two stay consistent.
	 */
	private final Map<Long, SargentDoorAgent> clientToDoorAgentMapping = new CopyOnWriteMap<Long, SargentDoorAgent>();
    private final Map<String, SargentDoorAgent> doorToDoorAgentMapping = new CopyOnWriteMap<String, SargentDoorAgent>();
	
	public SargentDoorAgentRepository() {}
	
	public SargentDoorAgent getDoorAgentByDsrId(String id) {
		return doorToDoorAgentMapping.get(id);
	}
	
	public SargentDoorAgent getDoorAgentBySessionId(Long id) {
		return clientToDoorAgentMapping.get(id);
	}
	
	public Set<String> getAccessPointIds() {
		return doorToDoorAgentMapping.keySet();
	}
	
	public Set<Long> getClientIds() {
		return clientToDoorAgentMapping.keySet();
	}

    /**
     * Add a new door agent
     * 
     * @param dsrAccessPointId
     * @param sessionId
     * @param doorAgent
     */
    public synchronized void addDoorAgent(String dsrAccessPointId, Long sessionId, SargentDoorAgent doorAgent) {
        // Put doorAgent to clientMapping and remove its reference from door mapping if existing
        SargentDoorAgent oldDoorAgent = clientToDoorAgentMapping.put(sessionId, doorAgent);
        // Replacing a session's agent also drops the old agent's door entry, but only if that
        // entry still points to the old agent. For example, if agent A is at session 1 and door X,
        // adding B for session 1 and door Y removes X→A.
        if (oldDoorAgent != null) {
            String accessPointId = oldDoorAgent.getMiddlewareDoorId();
            // Identity is compared so that a newer agent already mapped to that door is not
            // removed.
            if (doorToDoorAgentMapping.get(accessPointId) == oldDoorAgent) {
                doorToDoorAgentMapping.remove(accessPointId);
            }
        }
        // Put agent to doorMapping and remove its reference from client mapping if existing
        SargentDoorAgent oldDoorAgentForDoor = doorToDoorAgentMapping.put(dsrAccessPointId, doorAgent);
        // This is the mirror step: an agent displaced from this door loses its session entry, if
        // that entry is still its own.
        if (oldDoorAgentForDoor != null) {
            Long oldSessionId = oldDoorAgentForDoor.getSessionId();
            if (clientToDoorAgentMapping.get(oldSessionId) == oldDoorAgentForDoor) {
                clientToDoorAgentMapping.remove(oldSessionId);
            }

        }
    }
	
	/**
	 * Removes a door agent from the repository
	 * 
	 * @param sessionId Session ID
	 * @return null if nothing was removed, otherwise ID of the door who's agent was removed
	 */
	public String removeDoorAgentBySessionId(Long sessionId) {
        SargentDoorAgent agent = null;
        String toRemove = null;
        synchronized (this) {
            if (clientToDoorAgentMapping.containsKey(sessionId)) {
                agent = clientToDoorAgentMapping.remove(sessionId);
                LOGGER.debug("Removing client mapping from AgentFactory: " + sessionId);
            } else {
                LOGGER.info("Asked to remove non-existent client for session " + sessionId);
            }

            // The door entry is removed only when it still points to this agent. Otherwise the
            // session is removed but the method returns null.
            if (agent != null 
                    && doorToDoorAgentMapping.containsValue(agent)
                    && doorToDoorAgentMapping.get(agent.getMiddlewareDoorId()).equals(agent)) {
                
                toRemove = agent.getMiddlewareDoorId();
                LOGGER.debug("Removed door agent " + agent + " mapped to door " +
                        toRemove + " with session " + sessionId);
                doorToDoorAgentMapping.remove(toRemove);
            }
        }

        return toRemove;
	}

    /**
     * Removes a door agent from the repository
     * 
     * @param dsrAccessPointId Door ID
     * @return 0 if nothing was removed, otherwise ID of the session who's agent was removed
     */
    public Long removeDoorAgentByDsrAccesPointId(String dsrAccessPointId) {
        SargentDoorAgent agent = null;
        // Returns 0 rather than null when nothing was removed, unlike removeDoorAgentBySessionId.
        Long toRemove = 0L;
        synchronized (this) {
            if (doorToDoorAgentMapping.containsKey(dsrAccessPointId)) {
                agent = doorToDoorAgentMapping.remove(dsrAccessPointId);
                LOGGER.debug("Removing client mapping from AgentFactory: " + dsrAccessPointId);
            } else {
                LOGGER.info("Asked to remove non-existent client for session " + dsrAccessPointId);
            }

            // The session entry is removed only when it still points to this agent. Otherwise the
            // result stays 0.
            if (agent != null 
                    && clientToDoorAgentMapping.containsValue(agent)
                    && clientToDoorAgentMapping.get(agent.getSessionId()).equals(agent)) {
                toRemove = agent.getSessionId();
                LOGGER.debug("Removed door agent " + agent + " mapped to session " + toRemove);
                clientToDoorAgentMapping.remove(toRemove);
            }
        }

        return toRemove;
    }
    
    /**
	 * Retrieves the session ID of the given door agent
	 * @param sargentDoorAgent
	 * @return session ID of SargentDoorAgent, or null if not mapped
	 */
    public Long getSessionIdByDoorAgent(SargentDoorAgent sargentDoorAgent) {
		if (sargentDoorAgent != null) {
			// This is a linear scan without the lock, and it returns the first session found for
			// the agent.
			Set<Long> keys = clientToDoorAgentMapping.keySet();
			for (Long key : keys) {
				if (sargentDoorAgent.equals(clientToDoorAgentMapping.get(key))) {
					return key;
				}
			}
		}
		return null;
	}
	
}
