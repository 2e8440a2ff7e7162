/*
 * Serves three roles set by its constructors: PEM boundary text, an Action1 that subscribes
 * through a ref-count operator, and a disconnect watchdog for a GattConnection. The three Object
 * fields change meaning with each role. call and onTimer only work for instances built with the
 * matching field types.
 */
package com.brivono.fs.trframework;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.groovy.ast.ClassNode;

import rx.Subscriber;
import rx.Subscription;
import rx.functions.Action1;
import rx.internal.operators.OnSubscribeRefCount;

import ble.ScanStatus;
import dispatch.DK;
import pem.Block;
import text.StringBuilderUtils;

// ─── WatchdogTimerDelegate ──────────────────────────────────────────────────

public final class WatchdogTimerDelegate implements UUTimer$TimerDelegate, Action1 {
   public final Object owner;
   public final Object header;
   public final Object footer;

   public WatchdogTimerDelegate(Block block, String label) {
      this.owner = block;
      // For label CERTIFICATE, the header is "-----BEGIN CERTIFICATE-----" and the footer
      // "-----END CERTIFICATE-----".
      this.header = StringBuilderUtils.concat("-----BEGIN ", label, "-----");
      this.footer = StringBuilderUtils.concat("-----END ", label, "-----");
   }

   @Override
   public final void call(Object value) {
      Subscription subscription = (Subscription)value;

      // Adds the subscription to the owner's base subscription and subscribes the header
      // subscriber. The finally block unlocks the owner's lock and resets the footer flag even if
      // subscribing throws.
      try {
         ((OnSubscribeRefCount)this.owner).baseSubscription.add(subscription);
         OnSubscribeRefCount refCount = (OnSubscribeRefCount)this.owner;
         refCount.doSubscribe((Subscriber)this.header, refCount.baseSubscription);
      } finally {
         ((OnSubscribeRefCount)this.owner).lock.unlock();
         ((AtomicBoolean)this.footer).set(false);
      }

   }

   @Override
   public final void onTimer(DelayedTimer timer, Object userInfo) {
      // Used by startDisconnectWatchdog: owner is the connection and footer is the value given
      // there. closeAndNotify passes that value to the close callback before a disconnect is
      // queued.
      GattConnection connection = (GattConnection)this.owner;
      Objects.toString(connection.device);
      ScanStatus closeCallback = connection.closeCallback;
      Objects.requireNonNull(connection);
      GattConnection.closeAndNotify(connection, (ScanStatus)this.footer);
      Objects.requireNonNull(connection);
      DK.async(new GattTask(connection, 1));
   }

   public WatchdogTimerDelegate(Object owner, Object header, Object footer) {
      this.owner = owner;
      this.header = header;
      this.footer = footer;
   }

   public WatchdogTimerDelegate(ClassNode header, ClassNode footer, ClassNode owner) {
      this.header = header;
      this.footer = footer;
      this.owner = owner;
   }
}
