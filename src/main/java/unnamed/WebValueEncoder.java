/*
 * Turns one value into text by kind: 11 a MetricEntry into a window.sft(name,value,text) statement,
 * any other kind (2 and 12) a Byte into two lowercase hex digits.
 */
package unnamed;

import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

public final class WebValueEncoder implements Function1<Object, String> {
    public final int kind;

    public WebValueEncoder(int kind) {
        this.kind = kind;
    }

    @Override
    public final String invoke(Object value) {
        switch (this.kind) {
            case 11:
                MetricEntry entry = (MetricEntry) value;
                return "window.sft(" + JSONObject.quote(entry.name) + "," + entry.value + ","
                        + JSONObject.quote(entry.text) + ")";
            default:
                return String.format("%02x", (Byte) value);
        }
    }
}
