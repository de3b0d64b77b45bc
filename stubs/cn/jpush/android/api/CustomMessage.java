// Stands in for the JPush client SDK's pass-through (custom) message.
package cn.jpush.android.api;

public class CustomMessage {
    public String title;
    public String message;
    public String extra;
}
