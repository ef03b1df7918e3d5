DO $$ BEGIN PERFORM setval('assaabloy_core_logentry_dsr_logid_seq', COALESCE((SELECT MAX(dsr_logid) FROM assaabloy_core_logentry), 0) + 1, false); END $$;
