/*
 * Stand-in for an obfuscated copy of httpmime's multipart classes (j.a.a.*, shipped inside the
 * original app and not to be had). It hands on to httpmime 4.5 (org.apache.http.entity.mime);
 * only the members ActivationClient calls.
 */
package j.a.a.b.b.m;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.content.StringBody;

/** Stands for StringBody: a text form part. */
public class d extends StringBody {
    public d(String text, ContentType contentType) {
        super(text, contentType);
    }
}
