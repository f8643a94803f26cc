/*
 * Loads image files for views and receivers, handling every request in turn on one background
 * looper thread. Callers wrap a request in a MessageObj and post it; getAsync and getSync wait on
 * that object's lock until the looper signals, then read req_id or the bitmap from it. A file on
 * disk is decoded and delivered on the main thread; a missing or forced one starts or joins one
 * NetworkManager download per req.controller key, collecting its listeners and views in
 * listeners_map. Finish messages remove that entry and hand the bitmap or error to the collected
 * receivers on the main thread.
 */
package com.ralreren.utilities.network;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.ralreren.TheApplication;
import com.ralreren.interfaces.INetworkReceiver;
import com.ralreren.models.network.RZTransport;
import com.ralreren.models.network.req.ReqFile;
import com.ralreren.models.network.res.ResFile;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.ThreadLocker;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedList;

public final class NetworkFileManager {
    // handler of the looper thread that serializes all file requests
    static Handler handler;
    /**
     * Started by alloc; its run method creates the handler on the new thread.
     */
    private static LooperThread looper_thread;
    /**
     * Lock and condition that getHandler waits on until LooperThread has assigned handler.
     */
    private static ThreadLocker handler_guard;

    /**
     * Clears handler and starts a fresh looper thread; it must run before any request, since
     * getHandler needs the guard created here.
     */
    public static void alloc() {
        handler = null;
        handler_guard = new ThreadLocker();
        looper_thread = new LooperThread();
        looper_thread.start();
    }

    public static int getAsync(final Application application, final ReqFile req) {
        // Without a listener the view is the only receiver of the result, so a null view is
        // rejected with IllegalStateException.
        if (req.view == null)
            throw new IllegalStateException("There must be either view or listener");
        return getAsync(application, req, null, null);
    }

    public static int getAsync(final Application application, final ReqFile req, final INetworkReceiver listener) {
        return getAsync(application, req, listener, null);
    }

    /**
     * Blocks until the looper has registered the request, then returns the NetworkManager id of
     * the download it started or joined; when the file exists and force is false no download is
     * made and Integer.MIN_VALUE comes back. prohibit_text reaches NetworkManager.send only if
     * this request is the first for its key.
     */
    public static int getAsync(final Application application, final ReqFile req, final INetworkReceiver listener, final String prohibit_text) {
        final MessageObj obj;

        obj = new MessageObj(application, MessageObj.TYPE_GET_ASYNC, req);
        obj.listener = listener;
        obj.prohibit_text = prohibit_text;
        sendToLooperAndJoin(obj);
        return obj.req_id;
    }

    /**
     * Blocks until the looper has a bitmap: decoded from disk when the file exists and force is
     * false, otherwise decoded after the download ends. While it waits for a download the looper
     * handles no other message.
     */
    public static Bitmap getSync(final Application application, final ReqFile req) {
        final MessageObj obj;

        obj = new MessageObj(application, MessageObj.TYPE_GET_SYNC, req);
        sendToLooperAndJoin(obj);
        return obj.b;
    }

    /* package-local */ static void onNetworkManagerFinishSuccessful(final Application application,
                                                                     final RZTransport rz) {
        // Posts without waiting; the transport's request and response must be ReqFile and ResFile,
        // or the casts throw ClassCastException.
        sendToLooper(new MessageObj(application, MessageObj.TYPE_FINISH_SUCCESSFUL,
                (ReqFile) rz.request, (ResFile) rz.response));
    }

    /* package-local */ static void onNetworkManagerFinishCanceled(final Application application,
                                                                   final RZTransport rz) {
        sendToLooper(new MessageObj(application, MessageObj.TYPE_FINISH_CANCELED,
                (ReqFile) rz.request, (ResFile) rz.response));
    }

    /* package-local */ static void onNetworkManagerFinishError(final Application application,
                                                                final RZTransport rz) {
        sendToLooper(new MessageObj(application, MessageObj.TYPE_FINISH_ERROR,
                (ReqFile) rz.request, (ResFile) rz.response));
    }

    /**
     * Posts without waiting, used for completion messages where no caller waits.
     */
    private static void sendToLooper(final MessageObj m_obj) {
        final Message msg;

        msg = new Message();
        msg.obj = m_obj;
        getHandler().sendMessage(msg);
    }

    private static void sendToLooperAndJoin(final MessageObj m_obj) {
        final Message msg;

        msg = new Message();
        msg.obj = m_obj;
        try {
            // The object's lock is held from before the send until the wait begins, so the
            // looper's signal cannot arrive before the caller is waiting.
            m_obj.locker.lock();
            getHandler().sendMessage(msg);
            m_obj.c_var.await();
        } catch (Exception e) {
            // On any exception while locking, sending or waiting, the NetworkManager request under
            // the object's current req_id is destroyed; the lock is released either way.
            NetworkManager.destroy(m_obj.req_id);
        } finally {
            m_obj.locker.unlock();
        }
    }

    private static Handler getHandler() {
        // Blocks the caller until LooperThread has created the handler. The check is made again
        // under the guard's lock, which the signal takes too, so no signal falls between the two.
        if (handler == null)
            try {
                handler_guard.locker.lock();
                while (handler == null)
                    handler_guard.c_var.await();
            } catch (Exception e) {
            } finally {
                handler_guard.locker.unlock();
            }
        return handler;
    }

    /**
     * One request or completion passed to the looper. Through ThreadLocker it carries its own lock
     * for the waiting caller, and the looper writes req_id and b into it before signalling.
     */
    private static final class MessageObj extends ThreadLocker {
        private static final int TYPE_GET_ASYNC = 1;
        private static final int TYPE_GET_SYNC = 2;
        private static final int TYPE_FINISH_SUCCESSFUL = 3;
        private static final int TYPE_FINISH_CANCELED = 4;
        private static final int TYPE_FINISH_ERROR = 5;

        private final int type;
        private final ReqFile req;
        private final ResFile res;
        private final TheApplication application;

        /**
         * Set only by getAsync, after construction.
         */
        private INetworkReceiver listener;
        private String prohibit_text;

        /**
         * Stays Integer.MIN_VALUE unless the looper starts or joins a download for this request.
         */
        private int req_id;
        private Bitmap b;

        private MessageObj(final Application application, final int type, final ReqFile req) {
            this(application, type, req, null);
        }

        private MessageObj(final Application application_, final int type_, final ReqFile req_, final
        ResFile res_) {
            // The cast requires the Application passed in to be a TheApplication.
            application = (TheApplication) application_;
            type = type_;
            req = req_;
            res = res_;
            req_id = Integer.MIN_VALUE;
            b = null;
        }
    }

    private static final class LooperThread extends Thread {
        public final void run() {
            // The Looper is prepared before FileHandler is built, because a Handler made without a
            // Looper argument binds to the current thread's looper; handler is assigned before the
            // guard is signalled so waiters find it set, and loop() then processes messages for
            // the life of the thread.
            Looper.prepare();
            handler = new FileHandler();
            handler_guard.signal();
            Looper.loop();
        }
    }

    /**
     * Runs on the looper thread, where every read and change of listeners_map happens, so requests
     * and completions are applied one at a time in the order they were queued.
     */
    private static final class FileHandler extends Handler {
        /**
         * Bound to the main looper; views and receivers are only called through it.
         */
        private final Handler ui_handler;
        /**
         * One entry per pending download, looked up by req.controller when requests arrive and by
         * res.resource_path when the download finishes.
         */
        private final HashMap<String, ListenerCache> listeners_map;

        private FileHandler() {
            ui_handler = new Handler(Looper.getMainLooper());
            listeners_map = new HashMap<>();
        }

        @Override
        public final void handleMessage(final Message msg) {
            ListenerCache listener_cache;
            final MessageObj m_obj;

            m_obj = (MessageObj) msg.obj;
            switch (m_obj.type) {
                case MessageObj.TYPE_GET_ASYNC:
                    final ReqFile req;
                    boolean exists;

                    req = m_obj.req;
                    // req.action is treated as a local file path.
                    exists = new File(req.action).exists();
                    if (!exists || req.force) {
                        // The first request for a key creates the entry and starts one download;
                        // later ones before it finishes join it. Example: three getAsync calls for
                        // one key give a single NetworkManager.send, three registered receivers
                        // and the same req_id for each caller.
                        listener_cache = listeners_map.get(req.controller);
                        if (listener_cache == null) {
                            listener_cache = new ListenerCache();
                            listeners_map.put(req.controller, listener_cache);
                            listener_cache.req_id = NetworkManager.send(m_obj.application, makeFileRZTransport
                                    (req), null, m_obj.prohibit_text);
                        }
                        if (m_obj.listener != null)
                            listener_cache.listeners.add(m_obj.listener);
                        if (req.view != null)
                            listener_cache.views.add(req.view);
                        m_obj.req_id = listener_cache.req_id;
                        // The caller is released before the placeholder is drawn, so it does not
                        // wait on rendering.
                        m_obj.signal();
                        // The placeholder is drawn only when the file is absent; a forced refresh
                        // of an existing file shows the current file instead, through the branch
                        // below.
                        if (!exists && req.view != null && req.default_res_id != Integer.MIN_VALUE) {
                            Drawable drawable;
                            final Bitmap b;
                            final Canvas canvas;
                            drawable = ContextCompat.getDrawable(m_obj.application, req.default_res_id);
                            if (!SC.isGTELollipop())
                                drawable = DrawableCompat.wrap(drawable).mutate();
                            // Rendered at intrinsic size. For example, a 48 by 48 drawable gives
                            // an ARGB_8888 bitmap of 9216 bytes. One without a size (a color or a
                            // shape reports -1) is rendered at 1 by 1, which the view scales.
                            b = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable
                                    .getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
                            canvas = new Canvas(b);
                            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                            drawable.draw(canvas);
                            ui_handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    req.view.setImageBitmap(b);
                                }
                            });
                        }
                    } else
                        m_obj.signal();
                    // An existing file is delivered at once; for a forced request the downloaded
                    // result follows later through the finish path.
                    if (exists) {
                        final Bitmap b;

                        // The file is decoded only if someone will use it; decodeFile may return
                        // null, which is then passed on as is.
                        b = req.view != null || m_obj.listener != null ? BitmapFactory.decodeFile(req.action) : null;
                        ui_handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (m_obj.listener != null)
                                    m_obj.listener.receive(new ResFile(req.controller, req.action, b));
                                if (req.view != null)
                                    req.view.setImageBitmap(b);
                            }
                        });
                    }
                    break;
                case MessageObj.TYPE_GET_SYNC:
                    ReqFile sync_req;

                    sync_req = m_obj.req;
                    // The disk path mirrors GET_ASYNC, but no listener or view is registered, and
                    // prohibit_text is null here since getSync does not set it.
                    if (new File(sync_req.action).exists() && !sync_req.force)
                        m_obj.b = BitmapFactory.decodeFile(sync_req.action);
                    else {
                        listener_cache = listeners_map.get(sync_req.controller);
                        if (listener_cache == null) {
                            listener_cache = new ListenerCache();
                            listeners_map.put(sync_req.controller, listener_cache);
                            listener_cache.req_id = NetworkManager.send(m_obj.application, makeFileRZTransport
                                    (sync_req), null, m_obj.prohibit_text);
                        }
                        m_obj.req_id = listener_cache.req_id;
                        final ResFile res;

                        // NetworkManager.getSync holds this thread until the download ends; a null
                        // response yields a null bitmap.
                        res = NetworkManager.getSync(listener_cache.req_id);
                        m_obj.b = res == null ? null : BitmapFactory.decodeFile(res.storage_path);
                    }
                    // Signalled after either branch, releasing the caller in getSync.
                    m_obj.signal();
                    break;
                case MessageObj.TYPE_FINISH_SUCCESSFUL:
                    final ResFile success_res;
                    final ListenerCache success_cache;

                    success_res = m_obj.res;
                    // The entry is removed whether or not anyone waits, so a later request for the
                    // same key starts a fresh download.
                    success_cache = listeners_map.remove(success_res.resource_path);
                    // Decoding happens only when receivers exist; an entry made only by getSync
                    // has none and is dropped without decoding.
                    if (success_cache != null && (success_cache.listeners.size() > 0 ||
                            success_cache.views.size() > 0)) {
                        // The bitmap is stored on the shared ResFile, so every receiver gets the
                        // same object.
                        success_res.bitmap = BitmapFactory.decodeFile(success_res.storage_path);
                        ui_handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                for(INetworkReceiver receiver : success_cache.listeners)
                                    receiver.receive(success_res);
                                for (ImageView view : success_cache.views)
                                    view.setImageBitmap(success_res.bitmap);
                            }
                        });
                    }
                    break;
                case MessageObj.TYPE_FINISH_CANCELED:
                    // A canceled download drops its entry; its listeners and views are not told.
                    listeners_map.remove(m_obj.res.resource_path);
                    break;
                case MessageObj.TYPE_FINISH_ERROR:
                    final ResFile error_res;
                    final ListenerCache error_cache;

                    error_res = m_obj.res;
                    error_cache = listeners_map.remove(error_res.resource_path);
                    // Only listeners hear of errors, through receiveError; views keep whatever
                    // they already show, such as the placeholder.
                    if (error_cache != null && error_cache.listeners.size() > 0) {
                        ui_handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                for (INetworkReceiver receiver : error_cache.listeners)
                                    receiver.receiveError(error_res);
                            }
                        });
                    }
            }
        }

        /**
         * Builds a GET transport whose request is the ReqFile itself.
         */
        private static RZTransport makeFileRZTransport(final ReqFile req) {
            final RZTransport rz_transport;

            rz_transport = new RZTransport(RZTransport.Method.GET);
            // The response is created with the same key and path, so completion events find the
            // cache entry through res.resource_path.
            rz_transport.setData(req, new ResFile(req.controller, req.action));
            return rz_transport;
        }
    }

    /**
     * Receivers waiting on one download, together with the NetworkManager id of that download.
     */
    public static final class ListenerCache {
        public LinkedList<INetworkReceiver> listeners;
        public LinkedList<ImageView> views;
        public int req_id;

        public ListenerCache() {
            listeners = new LinkedList<>();
            views = new LinkedList<>();
        }
    }
}
