/*
 * Forwards progress from one clean task to EventBus as Range events tagged with the card type
 * given to the constructor. Progress posts state 2 with its value, cancellation posts 3 and
 * completion posts 4. Start and error callbacks are only logged.
 */
package com.ixlalor.smart.service;

import app.event.Range;

import com.ixlalor.filemanager.util.Logger;

import org.greenrobot.eventbus.EventBus;

import tmsdk.fg.module.cleanV2.ICleanTaskCallBack;

public class CleanCallBack
  implements ICleanTaskCallBack
{
  private int cardType = 0;

  public CleanCallBack(int cardType)
  {
    this.cardType = cardType;
  }

  public void onCleanCanceled()
  {
    Logger.logInfo("CleanCallBack onCleanCanceled called, type=" + this.cardType);
    EventBus.getDefault().post(new Range(this.cardType, 3));
  }

  public void onCleanError(int errorCode)
  {
    // No event is posted on error, so listeners get no Range for a failed clean.
    Logger.logInfo("CleanCallBack onCleanError called, type=" + this.cardType + ", code=" + errorCode);
  }

  public void onCleanFinished()
  {
    Logger.logInfo("CleanCallBack onCleanFinished called, type=" + this.cardType);
    EventBus.getDefault().post(new Range(this.cardType, 4));
  }

  public void onCleanProcessChange(int progress, String message)
  {
    Logger.logInfo("CleanCallBack onCleanProcessChange called, type=" + this.cardType);
    Logger.logInfo("CleanCallBack progress = " + progress);
    // For example, a cardType of 103 at 40 percent posts Range(103, 2, 40).
    EventBus.getDefault().post(new Range(this.cardType, 2, progress));
  }

  public void onCleanStarted()
  {
    Logger.logInfo("CleanCallBack onCleanStarted called, type=" + this.cardType);
  }
}
