package org.sytavik.wbpalmstar.plugin.uexemm.utils;

/**
 * Shared marker of the EMM classes.
 */
public interface EMMConsts {
}
