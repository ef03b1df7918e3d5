/*
 * Declares the storage contract for queued command messages addressed to access points, on top of
 * GenericDAO. Messages are fetched one at a time or in batches and filtered by command type and
 * phase. They are purged per access point, per type or per phase, and updated for retry count or
 * phase. Only the declarations are here.
 */
package com.assaabloy.shared.dsr.dao;

import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandQueueMessage;
import com.assaabloy.shared.dsr.model.internal.commandqueue.CommandType;
import com.assaabloy.shared.dsr.model.internal.commandqueue.Phase;

import java.util.List;

import org.hibernate.Session;

public interface CommandQueueMessageDAO extends GenericDAO<CommandQueueMessage>{
    long getMessageIndex();

    /**
     * Single-message form; the overload below returns up to maxCount messages, and a further
     * overload also filters by CommandType.
     */
    CommandQueueMessage getNextQueueMessage(String accessPointId);

    List<CommandQueueMessage> getNextQueueMessage(String accessPointId, int maxCount);

    boolean hasMessages(String accessPointId, boolean restrictToMessagesReadyToExecute);

    boolean purgeQueueMessages(String accessPointId);

    boolean purgeQueueMessagesBeforeRemovingAccessPoint(String accessPointId);

    boolean purgeQueueMessages(String accessPointId , CommandType commandType);

    void saveMessages(List<CommandQueueMessage> commandMessage);

    void removeMessage(Long commandQueueMessageIndex);

    void updateRetryCount(Long commandQueueMessageIndex);

    boolean isAccessPointScheduledForHouseKeeping(String accessPointId);

    void purgeQueueMessagesWithPhase(String accessPointId, Phase phase);

    boolean purgeQueueMessages();

    void saveorUpdateMessages(List<CommandQueueMessage> commands);

    /**
     * Only method here that takes a Hibernate Session from the caller.
     */
    CommandQueueMessage getQueueMessage(String accessPointId, Phase phase, Session dsapActivationSession);

    List<CommandQueueMessage> getNextQueueMessage(CommandType commandType, String accessPointId, int maxCount);

    /**
     * Takes the phase as a String, whereas the other methods take the Phase enum.
     */
    List<String> getReadyAccessPoints(CommandType commandType, String phase);

    boolean isAlreadyCommandExists(String accessPointId, List<CommandType> commandTypeList, Phase phase, Boolean retryCountCheckRequired);

    void changePhase(String accessPointId, CommandType commandType, Phase phase);

    boolean purgeQueueMessagesForSomeCommands(String accessPointId,
                                           List<CommandType> commandTypeList, boolean considerSpecificDataMissing);

    boolean purgeQueueMessageForAccesspoint(String accessPointId , CommandType fetchDoorAccessLock);
}
