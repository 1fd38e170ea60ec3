package com.nordavex.taxis25julio;

public class Constants {

    public static final String CLIENTE_VERSION = "Movilidad Ejemplo";
    public static final String CLIENTE = "Movilidad Ejemplo";
    public static final String VERSION = "";
    // The backend's endpoint; the system property taxis.urlBase points it elsewhere (the stand-in server)
    public static final String URL_BASE = System.getProperty("taxis.urlBase", "https://api.movilidad-ejemplo.example/usuarios/controllers/index.php");

}
