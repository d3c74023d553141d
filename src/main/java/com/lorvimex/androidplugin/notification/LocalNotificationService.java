/*
 * A bound service that only logs its create, start and destroy events and gives binding clients a
 * binder that returns the running instance.
 */
package com.lorvimex.androidplugin.notification;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class LocalNotificationService extends Service{ 
    
  @Override
  public void onCreate() { 
      super.onCreate();
      Log.i("LcalNotfcationService", "OnCreate");
  }
 
  @Override
  public void onDestroy() { 
      super.onDestroy();
      Log.i("LcalNotfcationService", "onDestroy");
  }
 
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) { 
      // START_NOT_STICKY means the system does not recreate the service after killing it unless
      // new start intents are pending.
      Log.i("LcalNotfcationService", "onStartCommand");
      
      //TO avoid constant restart when killed.
      return START_NOT_STICKY;
  } 
  
  public class MyBinder extends Binder {
      LocalNotificationService getService() { 
            return LocalNotificationService.this;
       }
   }
 
  @Override
  public IBinder onBind(Intent intent) { 
      return mBinder;
  }
 
  /**
   * One binder instance is created per service object and handed to every client that binds.
   */
  private final IBinder mBinder = new MyBinder();
}
