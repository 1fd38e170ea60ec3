package com.nordavex.taxis25julio;

public class Constants {

    public static final String CLIENTE_VERSION = "Movilidad Ejemplo";
    public static final String CLIENTE = "Movilidad Ejemplo";
    public static final String VERSION = "";
    public static final String URL_BASE = "http://api.movilidad-ejemplo.example/usuarios/controllers/index.php";

}
