package com.fenvodex.communication.config;

/**
 * Classe de paramètre de connexion à une communication
 **/
public class CommDeviceConfig {
    
    private String param = "";
    

    public CommDeviceConfig() {
    }
    
    public CommDeviceConfig(String param) {
        this();
        this.param = param;
    }

    /**
     * Paramètre de cette configuration
     * les espaces sont des séparateurs de paramètres
     */
    public String getParam() {
        return param;
    }

    /**
     * Paramètre de cette configuration sous la forme d'un tableau de chaine
     * de caractères. Les espaces de la chaine servent de séparateur
     * 
     * @return Tableau des paramètres
     */
    public String[] getParams() {
        return param.split("\\s{1,}");
    }

    public void setParam(String param) {
        this.param = param == null ? "" : param;
    }
}
