/*
 * Static helpers that each build one platform object or set one field, so callers reach
 * window-inset builders, touch delegate info, tracing config builders and editor MIME types
 * through a plain method call.
 */
package androidx.webkit.internal;

import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.webkit.TracingConfig;

import java.util.Map;

public final class ApiHelperForO$$ExternalSyntheticApiModelOutline0 {
    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static WindowInsets.Builder newWindowInsetsBuilderFrom(WindowInsets windowInsets) {
        return new WindowInsets.Builder(windowInsets);
    }

    public static AccessibilityNodeInfo.TouchDelegateInfo newTouchDelegateInfo(Map map) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(map);
    }

    public static TracingConfig.Builder newTracingConfigBuilder() {
        return new TracingConfig.Builder();
    }

    public static void setContentMimeTypes(EditorInfo info, String[] types) {
        // Stores the caller's array reference itself, so later edits to that array show up in the
        // editor info.
        info.contentMimeTypes = types;
    }
}
