/*
 * Stand-in for an obfuscated copy of httpmime's multipart classes (j.a.a.*, shipped inside the
 * original app and not to be had). It hands on to httpmime 4.5 (org.apache.http.entity.mime);
 * only the members ActivationClient calls.
 */
package j.a.a.b.b;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;

/** Stands for MultipartEntity: a multipart form body, one part per a(name, body). */
public class j_2 extends MultipartEntity {
    public j_2(e mode) {
        super(mode.mode);
    }

    /** Adds a form part named name. */
    public void a(String name, ContentBody body) {
        addPart(name, body);
    }
}
