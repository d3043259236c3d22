/*
 * Common contract for browse sources that list entries or delete FileItems and report back through
 * a listener. In the sources here, every entry is handed over as a JSON string that FileItem can
 * parse, and each run calls onSetup, then onItem for each entry, then onComplete and onTearDown.
 */
package com.peldavo.nplayer.browse;

public abstract class ItemSource
{
    public abstract void cancel();
    public abstract void setRetOnMessageHandler(boolean on);
    public abstract void enumerate(String filter, EnumerateListener listener);
    public abstract String getType();
    public abstract void remove(final FileItem[] items, final RemoveListener listener);

    public interface EnumerateListener
    {
        void onSetup(ItemSource itemSource);
        void onTearDown(ItemSource itemSource);
        void onError(ItemSource itemSource, String URL, int ErrorCode, String ErrorMsg);
        /**
         * json is a serialized entry object with keys such as "name", "URL", "type" and "index".
         */
        void onItem(ItemSource itemSource, String json);
        void onComplete(ItemSource itemSource);
    }

    public interface RemoveListener
    {
        void onSetup(ItemSource itemSource);
        void onTearDown(ItemSource itemSource);
        void onError(ItemSource itemSource, String URL, int ErrorCode, String ErrorMsg);
        void onItem(ItemSource itemSource, String json);
        void onComplete(ItemSource itemSource);
    }

}
