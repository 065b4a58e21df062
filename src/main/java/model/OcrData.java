/*
 * Mutable holder for the values taken from the JSON_PARAMS extra, filled through its setters.
 */
package model;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * @usage JSON_PARAMS 설정값 DATA
 */
public class OcrData {

    /**
     * These strings start out empty rather than null, so unset fields never read as null.
     */
    private String success = "";
    private String message = "";
    private String dateFormat = "";
    private String language = "";
    private String currencyCode = "";
    private String purposeUse = "";
    private String stepFlag = "";   // data.isOCR, "true" shows the OCR result step

    /**
     * Starts out empty, and getCodeMap returns this same map, so callers fill it in place.
     */
    private AbstractMap<String, CodeList> codeMap = new HashMap<>();
    /**
     * Stays null until setNoneDotCurrencyList is called.
     */
    private ArrayList<String> noneDotCurrencyList;

    public void setSuccess(String success) {
        this.success = success;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setDateFormat(String dateFormat) {
        this.dateFormat = dateFormat;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public void setPurposeUse(String purposeUse) {
        this.purposeUse = purposeUse;
    }

    public String getStepFlag() {
        return stepFlag;
    }

    /**
     * Stores into stepFlag, which getStepFlag returns.
     */
    public void setIsOCR(String isOCR) {
        this.stepFlag = isOCR;
    }

    public AbstractMap<String, CodeList> getCodeMap() {
        return codeMap;
    }

    public void setNoneDotCurrencyList(ArrayList<String> noneDotCurrencyList) {
        this.noneDotCurrencyList = noneDotCurrencyList;
    }
}
