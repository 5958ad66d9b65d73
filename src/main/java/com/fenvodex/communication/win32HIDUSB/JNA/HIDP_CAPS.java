/*
 * Mirrors the native HIDP_CAPS structure so that JNA can fill it in from a native call. The Java
 * fields carry no logic, and the byte layout comes from getFieldOrder together with each field's
 * type. Every member is a 16-bit short.
 */
package com.fenvodex.communication.win32HIDUSB.JNA;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * Capacités d'un périphérique HID (structure HIDP_CAPS de hidpi.h).
 */
public class HIDP_CAPS extends Structure {

    public short usage;
    public short usagePage;
    /**
     * Taille d'un rapport d'entrée, identifiant de rapport compris.
     */
    public short inputReportByteLength;
    /**
     * Taille d'un rapport de sortie, identifiant de rapport compris.
     */
    public short outputReportByteLength;
    public short featureReportByteLength;
    /**
     * The array holds seventeen shorts of padding, and changing its length would shift every count
     * field that follows it.
     */
    public short[] reserved = new short[17];
    public short numberLinkCollectionNodes;
    public short numberInputButtonCaps;
    public short numberInputValueCaps;
    public short numberInputDataIndices;
    public short numberOutputButtonCaps;
    public short numberOutputValueCaps;
    public short numberOutputDataIndices;
    public short numberFeatureButtonCaps;
    public short numberFeatureValueCaps;
    public short numberFeatureDataIndices;

    @Override
    protected List getFieldOrder() {
        // JNA lays the fields out in the order of this list, so each name must match a public
        // field exactly.
        return Arrays.asList("usage", "usagePage", "inputReportByteLength", "outputReportByteLength",
                "featureReportByteLength", "reserved", "numberLinkCollectionNodes", "numberInputButtonCaps",
                "numberInputValueCaps", "numberInputDataIndices", "numberOutputButtonCaps", "numberOutputValueCaps",
                "numberOutputDataIndices", "numberFeatureButtonCaps", "numberFeatureValueCaps", "numberFeatureDataIndices");
    }
}
