package com.fenvodex.communication;

import java.util.EventListener;

/**
 * Interface permettant de déterminer longueur d'un tableau de byte 
 */
public interface CheckLengthExpectedListener extends EventListener {

    /**
     * Retourne la longueur expected.
     * @param currentData tableau de byte contenu dans le buffer reçu.
     * @return > 0 si la longueur peut etre déterminé, 0 si la longuer n'est pas évidente 
     * < 0 si la trame semble non conforme et que les datas ne valent pas la peine d'être
     * vérifiés
     */
    public short checkLengthExpected(byte[] currentData);
    
    /**
     * On indique la longueur maxi autorisée 
     * @return la longueur maxi autorisée
     */
    public short getMaxAutorisedLength();
}
