/*
 * Plain holder for one currency code and its label; the label has a setter but no getter.
 */
package model;

/**
 * @usage 통화 코드와 라벨
 */
public class CodeList {

    private String m_code;
    private String m_label;

    public String getM_code() {
        return m_code;
    }

    public void setM_code(String m_code) {
        this.m_code = m_code;
    }

    public void setM_label(String m_label) {
        this.m_label = m_label;
    }
}
