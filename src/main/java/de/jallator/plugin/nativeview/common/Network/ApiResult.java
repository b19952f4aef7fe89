package de.jallator.plugin.nativeview.common.Network;

/**
 * A successful answer of the account server: its HTTP status and body.
 */
public class ApiResult {
    private int code;
    private String data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
