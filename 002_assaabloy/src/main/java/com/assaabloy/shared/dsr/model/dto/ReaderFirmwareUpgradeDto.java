/*
 * Carries one reader firmware info together with its upgrade config as a pair, keyed in the base
 * class by the info's access point id.
 */
package com.assaabloy.shared.dsr.model.dto;

import com.assaabloy.shared.dsr.model.external.ReaderFirmwareInfo;
import com.assaabloy.shared.dsr.model.external.ReaderFirmwareUpgradeConfig;
import com.assaabloy.stg.commons.collections.Pair;

public class ReaderFirmwareUpgradeDto extends BaseDto {

    private Pair<ReaderFirmwareInfo, ReaderFirmwareUpgradeConfig> pair;

    private static final long serialVersionUID = 7317235013585203223L;

    public Pair<ReaderFirmwareInfo, ReaderFirmwareUpgradeConfig> getPair() {
        return pair;
    }

    public void setPair(Pair<ReaderFirmwareInfo, ReaderFirmwareUpgradeConfig> pair) {
        this.pair = pair;
    }

    /**
     * The access point id is read from info before the pair is built, so a null info fails here,
     * while a null task is simply stored.
     */
    public ReaderFirmwareUpgradeDto(ReaderFirmwareInfo info, ReaderFirmwareUpgradeConfig task) {
        super(info.getAccessPointId());
        pair = new Pair<ReaderFirmwareInfo, ReaderFirmwareUpgradeConfig>(info, task);
    }
}
