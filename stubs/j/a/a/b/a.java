/*
 * Stand-in for an obfuscated copy of httpmime's multipart classes (j.a.a.*, shipped inside the
 * original app and not to be had). It hands on to httpmime 4.5 (org.apache.http.entity.mime);
 * only the members ActivationClient calls.
 */
package j.a.a.b;

import org.apache.http.entity.ContentType;

import java.nio.charset.StandardCharsets;

/** Stands for ContentType; j_3 is the type of the text parts: plain text in UTF-8. */
public final class a {
    public static final ContentType j_3 = ContentType.create("text/plain", StandardCharsets.UTF_8);

    private a() {
    }
}
