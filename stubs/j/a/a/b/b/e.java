/*
 * Stand-in for an obfuscated copy of httpmime's multipart classes (j.a.a.*, shipped inside the
 * original app and not to be had). It hands on to httpmime 4.5 (org.apache.http.entity.mime);
 * only the members ActivationClient calls.
 */
package j.a.a.b.b;

import org.apache.http.entity.mime.HttpMultipartMode;

/** Stands for HttpMultipartMode. */
public enum e {
    BROWSER_COMPATIBLE(HttpMultipartMode.BROWSER_COMPATIBLE);

    final HttpMultipartMode mode;

    e(HttpMultipartMode mode) {
        this.mode = mode;
    }
}
