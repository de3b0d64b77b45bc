// Stands in for appcompat's Toolbar (only the presenter field the app reads).
package androidx.appcompat.widget;

public class Toolbar {
    public k.q1 K;
}
