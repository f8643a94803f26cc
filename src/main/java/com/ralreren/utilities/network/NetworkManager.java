/*
 * Queues HTTP requests to the app's server on background thread pools and delivers their outcome
 * on the UI thread. send wraps a transport in a Pack with a fresh id, stores it in the shared
 * packs map unless it is one-shot, and hands a SendAsync job to the file executor for ReqFile
 * requests or to the general executor otherwise. The job performs the exchange through the private
 * send(Pack), then on the UI thread calls Pack.changeStatus, which updates the shared error
 * counter and fragments, sets the status under the Pack's lock, notifies listeners and wakes
 * waiters. Callers use the returned id with getSync, getAsync or destroy, and retry re-queues
 * failed requests; alloc must run first because it creates the map, counter and executors.
 */
package com.ralreren.utilities.network;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.widget.Toast;

import com.ralreren.Controller;
import com.ralreren.ControllerNetworking;
import com.ralreren.R;
import com.ralreren.TheApplication;
import com.ralreren.interfaces.INetworkReceiver;
import com.ralreren.models.network.CookieWrapper;
import com.ralreren.models.network.RZRequest;
import com.ralreren.models.network.RZResponse;
import com.ralreren.models.network.RZTransport;
import com.ralreren.models.network.req.ReqFile;
import com.ralreren.models.network.res.ResEmpty;
import com.ralreren.utilities.SA;
import com.ralreren.utilities.SC;
import com.ralreren.utilities.ThreadLocker;
import com.ralreren.utilities.async.AsyncJob;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class NetworkManager
{
  private NetworkManager() {}

  /**
   * Work queue of the general executor; alloc's guard also uses it as the marker that everything
   * has already been allocated.
   */
  private static LinkedBlockingQueue<Runnable> running_queue;
  private static ThreadPoolExecutor executor;
  private static LinkedBlockingQueue<Runnable> file_running_queue;
  private static ThreadPoolExecutor file_executor;

  /**
   * Idempotent: a second call returns at once, so existing executors, pending packs and the id
   * counter survive. Until it runs, packs and req_counter are null and every send fails.
   */
  public static void alloc()
  {
    if (running_queue != null) return;
    req_counter = new AtomicInteger(0);
    packs = new ConcurrentHashMap<Integer, Pack>();
    error_counter = 0;
    running_queue = new LinkedBlockingQueue<>();
    // With an unbounded LinkedBlockingQueue a ThreadPoolExecutor only creates core threads, so at
    // most 16 requests run together and the rest wait in the queue.
    executor = new ThreadPoolExecutor(16, 32, 3000, TimeUnit.MILLISECONDS, running_queue);
    file_running_queue = new LinkedBlockingQueue<>();
    // One core thread over an unbounded queue means file transfers run one after another.
    file_executor = new ThreadPoolExecutor(1, 2, 3000, TimeUnit.MILLISECONDS, file_running_queue);
  }

  // The system property ralreren.server points the app at another server (the stand-in in stubs/).
  public static final String server_address =
      System.getProperty("ralreren.server", "https://app.service.example/");

  /**
   * Fire-and-forget: there is no response object or receiver, and because the transport is
   * one-shot the Pack never enters packs, so the result cannot be fetched, cancelled or retried.
   */
  public static void sendOnce(Application application, RZRequest request)
  {
    RZTransport transport = new RZTransport(RZTransport.Method.POST);
    transport.setData(request, null);
    transport.once();
    send(application, transport, null, null);
  }

  /**
   * Overloads without a response object supply a ResEmpty, so a response still exists for the
   * API-version checks in changeStatus.
   */
  public static int send(Application application, RZRequest request)
  {
    return send(application, request, new ResEmpty(), null, null);
  }

  public static <T extends RZResponse> int send(Application application, RZRequest request, INetworkReceiver<ResEmpty> receiver)
  {
    return send(application, request, new ResEmpty(), receiver, null);
  }

  /**
   * The prohibit variants pass the localized prohibit message, which showProhibit displays while
   * the request runs and changeStatus clears when it finishes.
   */
  public static int sendProhibit(Application application, RZRequest request, INetworkReceiver<ResEmpty> receiver)
  {
    return send(application, request, new ResEmpty(), receiver, SC.res.getString(R.string.prohibit_msg));
  }

  public static int send(Application application, RZRequest request, INetworkReceiver<ResEmpty> receiver, String prohibit_text)
  {
    return send(application, request, new ResEmpty(), receiver, prohibit_text);
  }

  public static <T extends RZResponse> int send(Application application, RZRequest request, T response)
  {
    return send(application, request, response, null, null);
  }

  public static <T extends RZResponse> int send(Application application, RZRequest request, T response, INetworkReceiver<T> receiver)
  {
    return send(application, request, response, receiver, null);
  }

  public static <T extends RZResponse> int sendProhibit(Application application, RZRequest request, T response, INetworkReceiver<T> receiver)
  {
    return send(application, request, response, receiver, SC.res.getString(R.string.prohibit_msg));
  }

  /**
   * Every request-based overload ends here: request and response go into a POST transport, which
   * then takes the transport-based path.
   */
  public static <T extends RZResponse> int send(Application application, RZRequest request, T response, INetworkReceiver<T> receiver, String prohibit_text)
  {
    RZTransport transport = new RZTransport(RZTransport.Method.POST);
    transport.setData(request, response);
    return send(application, transport, receiver, prohibit_text);
  }

  public static <T extends RZResponse> int send(Application application, RZTransport transport)
  {
    return send(application, transport, null, null);
  }

  public static <T extends RZResponse> int send(Application application, RZTransport transport, INetworkReceiver<T> receiver)
  {
    return send(application, transport, receiver, null);
  }

  public static <T extends RZResponse> int sendProhibit(Application application, RZTransport transport, INetworkReceiver<T> receiver)
  {
    return send(application, transport, receiver, SC.res.getString(R.string.prohibit_msg));
  }

  /**
   * Common entry for all overloads; returns the id used with getSync, getAsync and destroy.
   */
  public static <T extends RZResponse> int send(Application application, RZTransport transport, INetworkReceiver<T> receiver, String prohibit_text)
  {
    // Ids come from incrementAndGet on a counter starting at 0, so the first request gets 1.
    Pack pack = new Pack(application, req_counter.incrementAndGet(), transport);
    pack.listener = receiver;
    pack.prohibit_text = prohibit_text;

    // Status is set to PENDING before the job is queued, so getSync called right after send waits
    // instead of seeing UNINIT and a stale result.
    pack.transport.status = RZTransport.Status.PENDING;
    // One-shot transports are kept out of packs, so getSync and getAsync return nothing for their
    // ids and destroy and retry cannot reach them.
    if (!pack.transport.once) packs.put(pack.req_id, pack);
    showProhibit(pack);

    if (transport.request instanceof ReqFile)
      AsyncJob.executeAsyncJobOnExecutor(file_executor, new NetworkManager.SendAsync(pack));
    else
      AsyncJob.executeAsyncJobOnExecutor(executor, new NetworkManager.SendAsync(pack));
    return pack.req_id;
  } // send()

  /**
   * Per-request state shared between the UI thread and threads blocked in getSync; the inherited
   * locker and c_var guard transport.status and wake waiters when it changes.
   */
  private final static class Pack extends ThreadLocker
  {
    private Pack(Application application, int req_id, RZTransport transport)
    {
      this.application = (TheApplication)application;
      this.req_id = req_id;
      prohibit_text = null;
      listener = null;
      this.transport = transport;
      send_async = null;
    } // Pack()
    private TheApplication application;
    private int req_id;
    private String prohibit_text;
    private INetworkReceiver listener;
    private RZTransport transport;
    private SendAsync send_async;
    /**
     * While a job is attached, cancellation is delegated to it; before a job has started, the
     * status is set to FINISH_CANCELLED directly, which SendAsync.runOnUIInit then sees as
     * cancelled_before_start.
     */
    private void destroy()
    {
      if (send_async != null)
        send_async.destroy();
      else
        changeStatus(RZTransport.Status.FINISH_CANCELLED);
    }
    /**
     * Records the running job so destroy can reach it and the update alert can use it as its click
     * listener; UI thread only.
     */
    private void onStartSendAsync(SendAsync send_async)
    {
      checkThread();
      this.send_async = send_async;
    }
    private void onFinishSendAsync()
    {
      checkThread();
      send_async = null;
    }
    /**
     * UI thread only. error_counter counts error-counting transports currently in FINISH_ERROR: a
     * first failure moves it 0 to 1, a repeated failure leaves it at 1 because the old status is
     * already FINISH_ERROR, and a later success or cancel moves it back to 0.
     */
    private void changeStatus(int status)
    {
      checkThread();

      switch (status)
      {
        case RZTransport.Status.FINISH_SUCCESSFUL:
        {
          if (transport.error_counting && transport.status == RZTransport.Status.FINISH_ERROR) --error_counter;
        } break;

        case RZTransport.Status.FINISH_ERROR:
        {
          if (transport.error_counting && transport.status != RZTransport.Status.FINISH_ERROR) ++error_counter;
        } break;

        case RZTransport.Status.FINISH_CANCELLED:
        {
          if (transport.error_counting && transport.status == RZTransport.Status.FINISH_ERROR) --error_counter;
        } break;
      } // switch

      // The connection-error fragment stays visible while any error-counting request is still in
      // the failed state.
      ControllerNetworking.invalidateConnectionErrorFragment((ControllerNetworking)application.controller, error_counter != 0);
      // Clears the prohibit fragment only when this request showed one through showProhibit.
      if (prohibit_text != null) ControllerNetworking.invalidateProhibitFragment((ControllerNetworking)application.controller, null);

      // When the server reports an unsupported API version, a running app gets an alert whose
      // click handler is the job, opening the store page, and a backgrounded app gets only a
      // toast.
      if (application.isAppRunning())
      {
        if (!transport.response.isValidAPIVersion()) SA.alert(application, SC.res.getString(R.string.update_app), send_async);
      }
      else
      {
        if (!transport.response.isValidAPIVersion()) Toast.makeText(application, R.string.update_app, Toast.LENGTH_LONG).show();
      }

      try
      {
        locker.lock();

        // The status is written under the lock so getSync and getAsync never read it between
        // changes.
        transport.status = status;
        // A JSON result is delivered and removed from packs only when a listener exists; otherwise
        // it stays for getSync or getAsync to collect. Error-counting failures are not delivered
        // and stay in packs so retry can re-run them.
        if (transport.request.getType() == RZRequest.Type.JSON)
          switch (transport.status)
          {
            case RZTransport.Status.FINISH_SUCCESSFUL:
            {
              if (listener != null)
              {
                packs.remove(req_id);
                listener.receive(transport.response);
              }
              break;
            }
            case RZTransport.Status.FINISH_ERROR:
            {
              if (listener != null && !transport.error_counting)
              {
                packs.remove(req_id);
                listener.receiveError(transport.response);
              }
              break;
            }
            case RZTransport.Status.FINISH_CANCELLED:
            {
              packs.remove(req_id);
              break;
            }
          } // switch
        else // type file
          switch (transport.status)
          {
            case RZTransport.Status.FINISH_SUCCESSFUL:
            {
              packs.remove(req_id);
              NetworkFileManager.onNetworkManagerFinishSuccessful(application, transport);
              break;
            }
            case RZTransport.Status.FINISH_ERROR:
            {
              if (!transport.error_counting)
              {
                packs.remove(req_id);
                NetworkFileManager.onNetworkManagerFinishError(application, transport);
              }
              break;
            }
            case RZTransport.Status.FINISH_CANCELLED:
            {
              packs.remove(req_id);
              NetworkFileManager.onNetworkManagerFinishCanceled(application, transport);
              break;
            }
          } // switch

        // Wakes every getSync caller waiting on this Pack so it re-reads the new status.
        c_var.signalAll();
      }
      finally
      {
        locker.unlock();
      }
    } // changeStatus()
  } // class Pack

  /**
   * Requests that are not one-shot and whose result has not yet been delivered, collected or
   * cancelled, keyed by id.
   */
  private static ConcurrentHashMap<Integer, Pack> packs;
  private static AtomicInteger req_counter;

  /**
   * Blocks the calling thread until the request ends, so it cannot run on the UI thread, where
   * changeStatus has to execute. Returns null for an unknown id, a cancel or a non-error-counting
   * error; a success is returned and removed from packs.
   */
  public static <T extends RZResponse> T getSync(int req_id)
  {
    Pack pack = packs.get(req_id);
    if (pack == null) return null;
    //noinspection InfiniteLoopStatement
    while (true)
    {
      try
      {
        pack.locker.lock();
        switch (pack.transport.status)
        {
          case RZTransport.Status.UNINIT:
          case RZTransport.Status.PENDING:
          {
            pack.c_var.await();
            break;
          }
          case RZTransport.Status.FINISH_CANCELLED:
          case RZTransport.Status.FINISH_ERROR:
          {
            // An error-counting error may still be retried, so keep waiting rather than return. A
            // cancel is final.
            if (pack.transport.status == RZTransport.Status.FINISH_ERROR && pack.transport.error_counting) {pack.c_var.await(); break;}
            packs.remove(req_id);
            return null;
          }
          case RZTransport.Status.FINISH_SUCCESSFUL:
          {
            packs.remove(req_id);
            return (T) pack.transport.response;
          }
        }
      }
      catch (Exception e)
      {
        // An exception from await, such as an interruption, is swallowed, the lock is released in
        // finally, and the loop reads the status again.
        continue;
      }
      finally
      {
        pack.locker.unlock();
      }
    } // infinity loop
  } // getSync()

  /**
   * Registers a listener for a pending request, or delivers a finished result at once on the
   * calling thread. A cancelled request is dropped without calling the listener.
   */
  public static <T extends RZResponse> void getAsync(int req_id, INetworkReceiver<T> new_listener)
  {
    Pack pack = packs.get(req_id);
    if (pack == null) return;

    try
    {
      pack.locker.lock();
      switch (pack.transport.status)
      {
        case RZTransport.Status.UNINIT:
        case RZTransport.Status.PENDING:
        {
          break;
        }
        case RZTransport.Status.FINISH_CANCELLED:
        {
          packs.remove(pack.req_id);
          return;
        }
        case RZTransport.Status.FINISH_ERROR:
        {
          if (!pack.transport.error_counting)
          {
            packs.remove(pack.req_id);
            new_listener.receiveError(pack.transport.response);
            return;
          }
          break;
        }
        case RZTransport.Status.FINISH_SUCCESSFUL:
        {
          packs.remove(pack.req_id);
          new_listener.receive(pack.transport.response);
          return;
        }
      }
      // Reached for pending requests and error-counting failures; the next changeStatus will call
      // this listener instead of the previous one.
      pack.listener = new_listener;
    }
    finally
    {
      pack.locker.unlock();
    }
  } // getAsync()

  public static void destroy(final int req_id) {destroy(Integer.valueOf(req_id));}
  /**
   * The Pack is removed from packs before cancelling, so later getAsync and retry calls no longer
   * see it even while the cancel is still being posted.
   */
  public static void destroy(final Integer req_id)
  {
    final Pack pack = packs.remove(req_id);
    if (pack == null) return;

    // Pack state is changed only on the UI thread, so calls from other threads post the cancel to
    // the main looper.
    if (Looper.getMainLooper().getThread() == Thread.currentThread())
    {
      destroyOnUI(pack);
    }
    else
    {
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        @Override
        public void run()
        {
          destroyOnUI(pack);
        }
      });
    }
  } // destroy()

  /**
   * Runs the cancel under the Pack's lock and signals waiters, so a getSync caller already holding
   * this Pack re-reads its status.
   */
  private static void destroyOnUI(Pack pack)
  {
    checkThread();
    try
    {
      pack.locker.lock();

      pack.destroy();
      pack.c_var.signalAll();
    }
    finally
    {
      pack.locker.unlock();
    }
  } // destroyOnUI()

  /**
   * UI thread only. Every stored request whose last attempt failed shows its prohibit fragment
   * again and is queued on the general executor; its status stays FINISH_ERROR until the new
   * attempt ends.
   */
  public static void retry()
  {
    NetworkManager.checkThread();
    for (Pack pack : packs.values())
      if (pack.transport.status == RZTransport.Status.FINISH_ERROR)
      {
        showProhibit(pack);
        AsyncJob.executeAsyncJobOnExecutor(executor, new NetworkManager.SendAsync(pack));
      }
  }

  /**
   * Only changed in changeStatus on the UI thread and reset in alloc, so it needs no
   * synchronization.
   */
  private static int error_counter;

  private static void checkThread()
  {
    if (Looper.getMainLooper().getThread() != Thread.currentThread())
      throw new RuntimeException("Method must be called from UI thread");
  }

  /**
   * Background job for one Pack: the background step performs the exchange, setting status to
   * NETWORK_ERROR reports a failed exchange, and the UI hooks turn the outcome into a changeStatus
   * call.
   */
  private static final class SendAsync extends AsyncJob<Object, Object, Object> implements DialogInterface.OnClickListener
  {
    private SendAsync(Pack pack)
    {
      this.pack = pack;
    }
    private Pack pack;
    private boolean cancelled_before_start;

    @Override
    protected final void runOnUIInit()
    {
      pack.onStartSendAsync(this);
      // True when destroy ran before the job started; the job then skips the network and leaves
      // the status untouched.
      cancelled_before_start = (pack.transport.status == RZTransport.Status.FINISH_CANCELLED);
    }

    @Override
    protected final Object runOnBackground(Object... params)
    {
      if (cancelled_before_start) return null;

      if (pack.transport.request.getType() == RZRequest.Type.JSON)
        return processData();
      else
        return processFile();
    } // runOnBackground()

    /**
     * send(Pack) yields the decoded body string or null. One-shot requests stop here because they
     * have no response object.
     */
    private Object processData()
    {
      String s = (String)NetworkManager.send(pack);
      if (pack.transport.once) return null;
      if (s == null) {status = AsyncJob.Status.NETWORK_ERROR; return null;}

      // A response from an unsupported API version is not decoded; the job cancels itself instead.
      if (!pack.transport.response.isValidAPIVersion())
      {
        destroy();
        return null;
      }

      // The raw body is stored before decoding, so it stays available even when decode throws.
      pack.transport.response.raw_response = s;
      try
      {
        pack.transport.response.decode(s);
      }
      catch (Exception e)
      {
        SC.log("WRONG JSON: " + s);
        // The decode error is rethrown, so the job does not report success and the request goes
        // through the error hook.
        throw e;
      }
      return null;
    } // processData()

    /**
     * The file path of send(Pack) returns an empty array on success and null on failure, so null
     * alone marks the network error.
     */
    private Object processFile()
    {
      if (NetworkManager.send(pack) == null) status = AsyncJob.Status.NETWORK_ERROR;
      return null;
    } // processFile()

    @Override
    protected final void runOnUI(Object o)
    {
      // The job is detached first, so the status change that follows cannot reach it through
      // destroy.
      pack.onFinishSendAsync();
      if (!pack.transport.once)
        if (!cancelled_before_start) pack.changeStatus(RZTransport.Status.FINISH_SUCCESSFUL);
    } // runOnUI()

    @Override
    protected final void runOnUINetworkError(Object o)
    {
      pack.onFinishSendAsync();
      if (!pack.transport.once)
        if (!cancelled_before_start) pack.changeStatus(RZTransport.Status.FINISH_ERROR);
    } // runOnUINetworkError()

    @Override
    protected final void runOnUIError(Object o)
    {
      onTaskNoNeeded();
    } // runOnUIError()

    @Override
    protected final void runOnUICancelled()
    {
      onTaskNoNeeded();
    } // runOnUICancelled()

    /**
     * Error and cancellation both end as FINISH_CANCELLED, unless the request is one-shot or was
     * already cancelled before the job started.
     */
    private void onTaskNoNeeded()
    {
      // The status change comes first: its update_app alert takes send_async as its listener.
      if (!pack.transport.once)
        if (!cancelled_before_start) pack.changeStatus(RZTransport.Status.FINISH_CANCELLED);
      pack.onFinishSendAsync();
    } // onTaskNoNeeded()

    /**
     * Click handler for the update alert: opens the app's store page and closes the controller;
     * nothing happens when no controller is available.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
      Controller app = TheApplication.getAppController(pack.application);
      if (app == null) return;
      app.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName())));
      app.finish();
    }
  } // class SendAsync

  public static boolean isDebugConnection() {return false;}

  /**
   * No-op for requests sent without prohibit text.
   */
  private static void showProhibit(Pack pack)
  {
    if (pack.prohibit_text == null) return;
    ControllerNetworking.invalidateProhibitFragment((ControllerNetworking)pack.application.controller, pack.prohibit_text);
  } // showProhibit()

  /**
   * Performs one blocking HTTP exchange. Returns the decoded body string for JSON, an empty byte
   * array for a download of at least one byte, and null on any exception, empty JSON body or other
   * request type.
   */
  private static Object send(Pack pack)
  {
    // The transport's method flag is a boolean here; true selects GET and false selects POST with
    // a body.
    boolean get_method = pack.transport.method;
    RZRequest request = pack.transport.request;

    InputStream is_connection = null;
    OutputStream os_connection = null;
    HttpURLConnection connection = null;
    Object result = null;

    try
    {
      final StringBuilder sb = new StringBuilder(64);
      {
        ArrayList<Pair<byte[], Integer>> chunks = new ArrayList<>();
        String request_string;
        request_string = request.getRequestString();
        // Only spaces are percent-encoded; every other character in the request string is passed
        // through unchanged.
        request_string = request_string.replaceAll(" ", "%20");
        // A request string starting with "http" is used as an absolute URL; anything else is
        // appended to server_address.
        URL url = new URL(request_string.indexOf("http") == 0 ? request_string : server_address + request_string);

        connection = (HttpURLConnection) url.openConnection();
        // Only the connect timeout is set, at 10 seconds; reads use the connection's default
        // timeout.
        connection.setConnectTimeout(10000);

        // Expired cookies are deleted from the store while the header is built. For cookies a=1
        // and b=2 the header becomes "a=1; b=2;": no space before the first, a semicolon after
        // each.
        for (HttpCookie cookie : CookieWrapper.all(pack.application))
          if (cookie.hasExpired())
            CookieWrapper.delete(pack.application, cookie.getName());
          else
          {
            sb.append(sb.length() == 0 ? "" : " ").append(cookie.getName()).append("=").append(cookie.getValue()).append(';');
          } // else
        connection.setRequestProperty("Cookie", sb.toString());
        // Пояснение по ключу API. Это версии API...
        connection.setRequestProperty("API", request.getAPIVersion());
        connection.setRequestProperty("Mobile", "android");

        SC.log("START REQUEST: " + url.toString());
        SC.log("PARAMS: " + new String(request.getPostParams()));
        if (get_method)
        {
          connection.setRequestMethod("GET");
        }
        else
        {
          connection.setRequestMethod("POST");
          connection.setDoOutput(true);
          os_connection = connection.getOutputStream();
          os_connection.write(request.getPostParams());
          os_connection.flush();
        } // else

        // For HTTP error statuses getInputStream throws, so 4xx and 5xx replies end in the catch
        // below and count as network errors.
        is_connection = connection.getInputStream();

        // Every Set-Cookie header is parsed and stored, so the next request sends the updated
        // cookies.
        Map<String, List<String>> headers = connection.getHeaderFields();
        List<String> cookies_header = headers.get("Set-Cookie");
        if (cookies_header != null)
          for (String cookie: cookies_header)
            CookieWrapper.receive(pack.application, HttpCookie.parse(cookie));

        // One-shot transports have no response object, so the server's API version is only
        // recorded for the others.
        if (!pack.transport.once)
          pack.transport.response.setResponseApiVersion(headers.get("API"));

        switch (request.getType())
        {
          case RZRequest.Type.JSON:
          {
            int total_read_length = 0;
            while (true)
            {
              // A fresh buffer is allocated on each pass because the list keeps a reference to
              // every chunk. Reads may return fewer than 8192 bytes, so each chunk is stored with
              // its own length.
              byte[] buffer = new byte[8192];
              int read_length = is_connection.read(buffer, 0, 8192);
              if (read_length == -1) break;
              total_read_length += read_length;
              chunks.add(new Pair<byte[], Integer>(buffer, read_length));
            } // while
            byte[] full_array = new byte[total_read_length];
            int offset = 0;
            for (int i = 0, i_max = chunks.size(); i < i_max; ++i)
            {
              Pair<byte[], Integer> pair = chunks.get(i);
              System.arraycopy(pair.first, 0, full_array, offset, pair.second);
              offset += pair.second;
              // Each chunk reference is dropped once copied, so the full body and all chunks are
              // not kept alive together.
              chunks.set(i, null);
            } // for
            chunks.clear();
            sb.setLength(0);
            sb.append(new String(full_array, 0, total_read_length, StandardCharsets.UTF_8));
            // An empty body is treated like a failed exchange.
            if (sb.length() == 0) return null;
            decodeUTF8(sb);
            result = sb.toString();
            break;
          } // type data

          case RZRequest.Type.FILE_DOWNLOAD:
          {
            int total_read_length = 0;
            FileOutputStream fos = null;
            File file = null;
            {
              String file_path = ((ReqFile)request).action;
              // A relative path is placed under SC.storage_dir_path; a path starting with '/' is
              // used as given.
              file_path = file_path.charAt(0) != '/' ? SC.storage_dir_path + file_path : file_path;
              file = new File(file_path);
              if (!file.exists()) {file.getParentFile().mkdirs(); file.createNewFile();}
            }
            while (true)
            {
              byte[] buffer = new byte[8192];
              int read_length;
              try
              {
                read_length = is_connection.read(buffer, 0, 8192);
              }
              catch (Exception e)
              {
                // a broken download is discarded
                file.delete();
                total_read_length = 0;
                break;
              }
              if (read_length == -1) break;

              try
              {
                // The first chunk truncates the file. Later chunks append.
                fos = new FileOutputStream(file, total_read_length != 0);
                fos.write(buffer, 0, read_length);
                fos.close();
              }
              catch (Exception e)
              {
                if (fos != null) try {fos.close();} catch (Exception ee) {}
                // a failed write discards the download, as a broken read does
                file.delete();
                total_read_length = 0;
                break;
              }

              total_read_length += read_length;
            } // while
            // A download that wrote nothing returns null and is treated as a failure.
            if (total_read_length != 0) result = new byte[0];
            break;
          } // type file

        } // switch
        return result;
      }
    }
    catch (Exception e)
    {
      // Any failure, including malformed URLs, timeouts and HTTP error statuses, becomes null,
      // which the job reports as a network error.
      return null;
    }
    finally
    {
      // Each close runs in its own try, so a failing stream close still lets the connection
      // disconnect.
      try {if (is_connection != null) is_connection.close();} catch (Exception e) {}
      try {if (os_connection != null) os_connection.close();} catch (Exception e) {}
      try {if (connection != null) connection.disconnect();} catch (Exception e) {}
    }
  } // send()

  /**
   * Rewrites escape sequences in place in two passes; the write index never passes the read index,
   * so writes never overwrite unread characters.
   */
  private static void decodeUTF8(StringBuilder sb)
  {
    int len = sb.length();
    int si = 0;
    int di = 0;
    while (si < len)
    {
      if (sb.charAt(si) == '\\' && si + 6 <= len && sb.charAt(si + 1) == 'u' &&
          SC.isDigitHex(sb.charAt(si + 2)) && SC.isDigitHex(sb.charAt(si + 3)) &&
          SC.isDigitHex(sb.charAt(si + 4)) && SC.isDigitHex(sb.charAt(si + 5)))
      {
        while (di > 0 && sb.charAt(di - 1) == '\\') --di;
        sb.setCharAt(di, (char)Integer.valueOf(sb.substring(si + 2, si + 6), 16).intValue());
        si += 5;
      } // if
      else
      {
        sb.setCharAt(di, sb.charAt(si));
      }
      ++si; ++di;
    } // while
    // Drops the tail left over after escapes shrank the text.
    sb.setLength(di);

    len = sb.length();
    si = 0; di = 0;
    while (si < len)
    {
      if (sb.charAt(si) == '&' && si + 7 <= len && sb.charAt(si + 1) == '#' &&
          SC.isDigit(sb.charAt(si + 2)) && SC.isDigit(sb.charAt(si + 3)) &&
          SC.isDigit(sb.charAt(si + 4)) && SC.isDigit(sb.charAt(si + 5)) && sb.charAt(si + 6) == ';')
      {
        // Worked number: "&#1234;" is seven chars and becomes char 1234. si += 6 plus the ++si
        // below skips all seven. An entity with fewer or more than four digits is copied
        // unchanged.
        sb.setCharAt(di, (char)(
          (sb.charAt(si + 2) - 48) * 1000 + (sb.charAt(si + 3) - 48) * 100 +
          (sb.charAt(si + 4) - 48) * 10 + (sb.charAt(si + 5) - 48)));
        si += 6;
      } // if
      else
      {
        sb.setCharAt(di, sb.charAt(si));
      }
      ++si; ++di;
    } // while
    sb.setLength(di);
  } // decodeUTF8()
}
