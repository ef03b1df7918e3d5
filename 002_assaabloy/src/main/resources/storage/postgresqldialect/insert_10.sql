INSERT INTO assaabloy_core_doortype (dsr_doortypeid) VALUES ('10DB8041-403D-45AA-BD6E-ADD3CC9DE58A');
