/*
 * Runs a bound, Messenger-based service that keeps one communicator manager per manager id and
 * routes client messages to it. A client registers with code 329, carrying a manager id in arg1
 * and a type in arg2. createManager builds a recorder or printer manager for a new id and maps the
 * client's reply Messenger to that id. Later messages go by arg1 to that manager. Managers get
 * this service as their DeviceServiceListener, which lets them reach clients and show
 * notifications. The client map and the set of active notification ids together decide self-stop:
 * five seconds after the last unregister or notification removal, the service stops if both are
 * empty.
 */
package com.dalvevan.telecardian.client.controllers.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import com.dalvevan.telecardian.client.R;
import com.dalvevan.telecardian.client.utils.AppUtils;
import com.dalvevan.telecardian.client.views.FilesSyncActivity;
import com.dalvevan.telecardian.client.views.MainActivity;
import com.dalvevan.telecardian.client.views.RecViewActivity;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class DeviceService extends Service implements DeviceServiceListener {
   /**
    * Set in onCreate and cleared in onDestroy, so getInstance returns non-null only while the
    * service is alive in this process.
    */
   private static DeviceService instance;
   /**
    * Maps each client's reply Messenger to the manager id it registered for; weak keys let an
    * entry vanish once its Messenger is no longer referenced elsewhere.
    */
   private final WeakHashMap clients = new WeakHashMap();
   /**
    * Notification ids currently shown; the first id added puts the service in the foreground and
    * emptying the set takes it out.
    */
   private final Set foregroundIds = new HashSet();
   /**
    * Managers keyed by manager id, at most one per id, because createManager skips ids already
    * present.
    */
   private final SparseArray managers = new SparseArray();
   private final Messenger messenger;
   /**
    * Bound to the looper of the thread that constructs the service; used only to delay the
    * self-stop check.
    */
   private final Handler handler;
   /**
    * Handles the close action on an investigation notification: the broadcast names a manager id,
    * and that manager gets message code 349. A missing extra reads as -1, which reaches no manager
    * unless one was registered under -1.
    */
   private final BroadcastReceiver closeReceiver = (BroadcastReceiver)(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
          int managerId = intent.getIntExtra("MANAGER_ID", -1);
          CommunicatorManagerInterface manager = getManager(managerId);
          if (manager != null) {
              manager.processMessage(Message.obtain(null, 349));
          }
      }
  });

   /**
    * Cancels any pending self-stop check before posting a new one, so a burst of calls leads to a
    * single check five seconds after the last call.
    */
   private final void scheduleSelfStop() {
      this.handler.removeCallbacks(this.selfStopRunnable);
      this.handler.postDelayed(this.selfStopRunnable, 5000L);
   }

   /**
    * Registers a low-importance channel only on API 26 and above, but returns the id on every
    * version so callers can pass it to the builder unconditionally.
    */
   private final String createNotificationChannel(String channelId, String channelName) {
      if (Build.VERSION.SDK_INT >= 26) {
         NotificationChannel channel = new NotificationChannel(channelId, (CharSequence)channelName, NotificationManager.IMPORTANCE_LOW);
         channel.setLightColor(-16776961);
         channel.setLockscreenVisibility(0);
         NotificationManager notificationManager = (NotificationManager)this.getSystemService("notification");
         if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
         }
      }

      return channelId;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      IntentFilter closeFilter = new IntentFilter("ACTION_CLOSE_FOREGROUND_INVESTIGATION_MESSAGE");
      // API 33 and above use the registerReceiver overload that takes a flags argument; older
      // versions use the two-argument form.
      if (Build.VERSION.SDK_INT >= 33) {
         registerReceiver(closeReceiver, closeFilter, 4);
      } else {
         registerReceiver(closeReceiver, closeFilter);
      }
      instance = this;
   }

   @Override
   public void onDestroy() {
      super.onDestroy();
      // Removes the receiver added in onCreate, then releases every remaining manager before
      // clearing the static instance.
      unregisterReceiver(closeReceiver);
      destroyManagers();
      instance = null;
      Log.e("DeviceService", "Service Stopped.");
   }

   @Override
   public IBinder onBind(Intent intent) {
      return messenger.getBinder();
   }

   /**
    * Only the first id in the set calls startForeground; later ids are posted as ongoing
    * notifications. Example: showing 190 then 192 gives set sizes 1 then 2, so 190 becomes the
    * foreground notification and 192 a plain ongoing one. Re-adding an id already present does not
    * grow the set, so it takes the startForeground path again only when it is the sole id.
    */
   private void startForegroundNotification(final int notifyID, NotificationCompat.Builder builder) {
      foregroundIds.add(notifyID);
      Log.v("DeviceService", "setForeground " + foregroundIds.size());
      if (foregroundIds.size() > 1) {
         builder.setOngoing(true);
         NotificationManager notificationManager = (NotificationManager)getSystemService("notification");
         if(notificationManager != null) notificationManager.notify(notifyID, builder.build());
      } else {
         startForeground(notifyID, builder.build());
      }

   }

   /**
    * Drops the client and schedules a self-stop check; its manager stays in the map and is
    * released only when the service stops.
    */
   private void unregisterClient(int managerId, Messenger mClient) {
      clients.remove(mClient);
      Log.e("DeviceService", "MSG_UNREGISTER_CLIENT " + managerId + " mManagersList " + managers.size() + " mServiceClients " + clients.size());
      scheduleSelfStop();
   }

   /**
    * The same Runnable instance is posted every time, which is what lets removeCallbacks in
    * scheduleSelfStop cancel an earlier posting.
    */
   private Runnable selfStopRunnable = () -> {
      checkSelfStop();
   };

   /**
    * Stops only when no client is registered and no notification id is active, releasing managers
    * first.
    */
   private void checkSelfStop() {
      if (clients.size() == 0 && foregroundIds.size() == 0) {
         Log.d("DeviceService", "checkSelfStop stopSelf()");
         destroyManagers();
         stopSelf();
      }

   }

   private void destroyManagers() {
      // Walks from the last index down, so removeAt never shifts an entry that has not been
      // visited yet.
      for (int i = managers.size() - 1;i >= 0;i--) {
         ((CommunicatorManagerInterface)managers.valueAt(i)).release();
         managers.removeAt(i);
      }
   }

   /**
    * Builds a manager only for an id not yet in the map: type 1 gives a recorder manager, type 2 a
    * printer manager, and any other type gives none. Returns null when the id already exists or
    * the type is unknown. In every case the client is mapped to the id and sent a 329 reply
    * directly, so a second client for an existing id shares that manager.
    */
   private CommunicatorManagerInterface createManager(int managerId, int communicatorType, Messenger mClient) {
      CommunicatorManagerInterface communicatorManager;
      if (managers.get(managerId) == null) {
         switch (communicatorType) {
            case 1:
               communicatorManager = new RecorderCommunicatorManager((Context)this, (DeviceServiceListener)this, managerId);
               break;
            case 2:
               communicatorManager = new PrinterCommunicatorManager((Context)this, (DeviceServiceListener)this, managerId);
               break;
            default:
               communicatorManager = null;
         }

         if (communicatorManager != null) {
            managers.put(managerId, communicatorManager);
            Log.e("DeviceService", "mManagersList.put " + managerId);
         } else {
            Log.e("DeviceService", "communicatorManager == null " + managerId + ' ' + communicatorType);
         }
      } else {
         communicatorManager = null;
      }

      clients.put(mClient, managerId);
      sendToClients(Message.obtain(null, 329), mClient, 0);
      Log.e("DeviceService", "mServiceClients.size() " + clients.size());
      return communicatorManager;
   }

   /**
    * Removing the last id calls stopForeground(true), which removes the foreground notification,
    * and that id's notification is cancelled too. The self-stop check is always rescheduled.
    */
   @Override
   public void removeForegroundNotification(int notifyID) {
      this.foregroundIds.remove(notifyID);
      Log.v("DeviceService", "removeForeground " + this.foregroundIds.size());
      if (this.foregroundIds.size() == 0) {
         this.stopForeground(true);
         Log.e("DeviceService", "stopForeground(true)");
         NotificationManager notificationManager = (NotificationManager)this.getSystemService("notification");
         if (notificationManager != null) {
            notificationManager.cancel(notifyID);
         }
      } else {
         NotificationManager notificationManager = (NotificationManager)this.getSystemService("notification");
         if (notificationManager != null) {
            notificationManager.cancel(notifyID);
         }

         Log.e("DeviceService", "cancel(notifyID) " + notifyID);
      }

      this.scheduleSelfStop();
   }

   @Override
   public void sendToClients(Message msg, Messenger clientMessenger, int managerId) {
      Log.v("DeviceService", "Sending message to " + clients.size() + " clients: " + msg);
      if (clientMessenger != null) {
         try {
            clientMessenger.send(msg);
         } catch (RemoteException e) {
            Log.e("DeviceService", "Client is dead.");
         }
      } else {
         Iterator iterator = (new HashSet((Collection)this.clients.entrySet())).iterator();

         while(iterator.hasNext()) {
            Map.Entry entry = (Map.Entry)iterator.next();

            try {
               // Message.obtain(msg) gives each recipient its own copy, so the same Message object
               // is never sent twice.
               if ((Integer)entry.getValue() == managerId) {
                  ((Messenger)entry.getKey()).send(Message.obtain(msg));
               }
            } catch (RemoteException e) {
               Log.e("DeviceService", "Client is dead. Removing from list: ");
               this.clients.remove(entry.getKey());
            }
         }
      }

   }

   @Override
   public CommunicatorManagerInterface getManager(int managerId) {
      // Returns null for an id with no manager.
      return (CommunicatorManagerInterface)this.managers.get(managerId);
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      Log.i("DeviceService", "Received start id " + startId + ": " + intent);
      // START_STICKY has the system recreate the service after it is killed; the intent itself is
      // only logged.
      return START_STICKY;

   }

   /**
    * Runs on the messenger handler's thread. Code 329 registers a client and possibly a manager,
    * and 330 unregisters one. Any other code goes to the manager named by arg1, or is logged and
    * dropped if there is none.
    */
   public void dispatchMessage(Message msg) {
      switch (msg.what) {
         case 329:
            createManager(msg.arg1, msg.arg2, msg.replyTo);
            return;
         case 330:
            unregisterClient(msg.arg1, msg.replyTo);
            return;
         default:
            CommunicatorManagerInterface cm = (CommunicatorManagerInterface)this.managers.get(msg.arg1);
            if (cm != null) {
               cm.processMessage(msg);
            } else {
               Log.e("DeviceService", "handleMessage manager == null");
            }

      }
   }

   @Override
   public void handleNotificationRequest(int what, int displNotify, String fileId) {
      switch (what) {
         case 190:
            this.showRecordingNotification(what);
            break;
         case 191:
            this.showRemoteServerNotification(what);
            break;
         case 192:
            this.showInvestigationNotification(what, displNotify, fileId);
            break;
         case 193:
            this.showSyncNotification(what);
      }

   }

   /**
    * Opens RecViewActivity in mode 1 when tapped; unlike the other notifications, its small icon
    * depends on the API level.
    */
   public void showRecordingNotification(int notifyID) {
      Intent notifyIntent = new Intent(this, RecViewActivity.class);
      notifyIntent.putExtra("MODE", 1);
      PendingIntent notifyPendingIntent = PendingIntent.getActivity(this.getBaseContext(), 0, notifyIntent, AppUtils.withImmutableFlag(268435456));
      Bitmap mLargeIcon = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_notification_large);
      String channelId = this.createNotificationChannel("RECORDING", "File Recording");

      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
      builder.setContentTitle("Recording").setContentText("File Recording").setSmallIcon(this.getNotificationIcon()).setLargeIcon(mLargeIcon).setContentIntent(notifyPendingIntent);
      this.startForegroundNotification(notifyID, builder);
   }

   public void showRemoteServerNotification(int notifyID) {
      Intent notifyIntent = new Intent(this, MainActivity.class);
      PendingIntent notifyPendingIntent = PendingIntent.getActivity(this.getBaseContext(), 0, notifyIntent, AppUtils.withImmutableFlag(268435456));
      Bitmap mLargeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
      String NOTIFICATION_CHANNEL_ID = this.createNotificationChannel("REMOTE_SERVER", this.getString(R.string.notification_remote_server_title));

      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
      builder.setContentTitle(this.getString(R.string.notification_remote_server_title)).setContentText(this.getString(R.string.notification_remote_server_text)).setSmallIcon(R.drawable.ic_stat_notify).setLargeIcon(mLargeIcon).setContentIntent(notifyPendingIntent);
      this.startForegroundNotification(notifyID, builder);
   }

   public void showSyncNotification(int notifyID) {
      Intent notifyIntent = new Intent((Context)this, (Class)FilesSyncActivity.class);
      PendingIntent notifyPendingIntent = PendingIntent.getActivity(this.getBaseContext(), 0, notifyIntent, AppUtils.withImmutableFlag(268435456));
      Bitmap mLargeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
      String NOTIFICATION_CHANNEL_ID = this.createNotificationChannel("SYNCHRONIZATION", this.getString(R.string.notification_sync_channel));

      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
      builder.setContentTitle(this.getString(R.string.notification_sync_title)).setContentText(this.getString(R.string.notification_sync_text)).setSmallIcon(R.drawable.ic_stat_notify).setLargeIcon(mLargeIcon).setContentIntent(notifyPendingIntent);
      this.startForegroundNotification(notifyID, builder);
   }

   /**
    * The close action's broadcast uses the manager id as its request code, so each manager gets a
    * distinct PendingIntent whose extra names it. setPackage limits delivery to this app's
    * package.
    */
   public void showInvestigationNotification(int notifyID, int managerId, String fileId) {
      Intent notifyIntent = new Intent(this, MainActivity.class);
      PendingIntent notifyPendingIntent = PendingIntent.getActivity(this.getBaseContext(), 0, notifyIntent, AppUtils.withImmutableFlag(268435456));
      Bitmap mLargeIcon = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher);
      String NOTIFICATION_CHANNEL_ID = this.createNotificationChannel("INVESTIGATION", this.getString(R.string.notification_study_title));

      Intent closeIntent = new Intent("ACTION_CLOSE_FOREGROUND_INVESTIGATION_MESSAGE");
      closeIntent.setPackage(this.getPackageName());
      closeIntent.putExtra("MANAGER_ID", managerId);
      PendingIntent closePendingIntent = PendingIntent.getBroadcast(this.getBaseContext(), managerId, closeIntent, AppUtils.withImmutableFlag(0));
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
      builder.setContentTitle(this.getString(R.string.notification_study_title) + " - " + fileId).setContentText(this.getString(R.string.notification_study_text)).setSmallIcon(R.drawable.ic_stat_notify).setLargeIcon(mLargeIcon).addAction(android.R.drawable.ic_menu_close_clear_cancel, this.getString(R.string.notification_action_close), closePendingIntent).setContentIntent(notifyPendingIntent);
      this.startForegroundNotification(notifyID, builder);
   }

   /**
    * API 21 and above use the status icon; older versions reuse the large icon.
    */
   private int getNotificationIcon() {
      return Build.VERSION.SDK_INT >= 21 ? R.drawable.ic_stat_notify : R.drawable.ic_notification_large;
   }

   public static DeviceService getInstance() {
      return instance;
   }

   /**
    * The Messenger returned from onBind delivers incoming messages to dispatchMessage through a
    * weakly held handler.
    */
   public DeviceService() {
      Messenger serviceMessenger = new Messenger((Handler)(new DeviceService.MessengerWeakHandler(this)));
      this.messenger = serviceMessenger;
      this.handler = new Handler();
   }

   /**
    * Holding the service weakly stops a live binder from keeping it reachable; once the service is
    * collected, incoming messages are dropped.
    */
   private static class MessengerWeakHandler extends Handler {
      private final WeakReference serviceRef;

      public MessengerWeakHandler(DeviceService service) {
         this.serviceRef = new WeakReference(service);
      }

      @Override
      public void handleMessage(Message msg) {
         DeviceService service = (DeviceService)this.serviceRef.get();
         if (service != null) {
            service.dispatchMessage(msg);
         }

      }
   }
}
