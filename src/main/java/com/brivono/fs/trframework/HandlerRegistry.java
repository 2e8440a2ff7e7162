/*
 * Keeps a process-wide map from device key to broker, so repeated lookups for one device reuse the
 * same broker. Each broker's protocol version is set when it is created.
 */
package com.brivono.fs.trframework;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Caches one broker per device key. The request's broker type picks the
 * broker class when the device supports it; otherwise the device's own
 * capabilities decide.
 */
public abstract class HandlerRegistry {
   public static final HashMap handlers = new HashMap();

   /**
    * Returns null for a null connection or for a key with no cached broker.
    */
   public static TRBroker find(DeviceConnection connection) {
      if(connection != null) {
         HashMap handlers = HandlerRegistry.handlers;
         if(handlers.containsKey(connection.getKey())) {
            return (TRBroker)handlers.get(connection.getKey());
         }
      }

      return null;
   }

   /**
    * Creates a broker only on a cache miss. For example, request type 3 on a device that cannot
    * pair falls through to the capability order: canSync, then canPair, then plain TRBroker.
    */
   public static TRBroker getOrCreate(DeviceConnection connection, DKOperationRequest request) {
      TRBroker broker = find(connection);
      if(broker == null) {
         int brokerType;
         if(request != null) {
            brokerType = request.brokerType;
         } else {
            brokerType = 0;
         }

         if(brokerType != 0) {
            if(4 == brokerType && connection.canSync()) {
               broker = new NextGenBrokerSession(connection);
            } else if(3 == brokerType && connection.canPair()) {
               broker = new TetheringCommand(connection);
            } else if(2 == brokerType && connection.canConnect()) {
               broker = new TRBroker(connection);
            } else if(1 == brokerType && connection.isActionable()) {
               broker = new TRBroker(connection);
            }
         }

         if(broker == null) {
            broker = connection.canSync() ? new NextGenBrokerSession(connection) : connection.canPair() ? new TetheringCommand(connection) : new TRBroker(connection);
         }

         // Version 4 marks a NextGenBrokerSession and 3 any other broker; it is set before the
         // broker is cached.
         if(broker instanceof NextGenBrokerSession) {
            broker.state.protocolVersion = 4;
         } else {
            broker.state.protocolVersion = 3;
         }

         // The broker is stored under its own connection's key, so find with that connection
         // returns it next time. A failure to store is ignored and the broker is still returned.
         try {
            HashMap handlers = HandlerRegistry.handlers;
            synchronized(handlers) {
               handlers.put(broker.deviceConnection.getKey(), broker);
            }
         } catch (Exception e) {
         }
      }

      return broker;
   }

   /**
    * Returns a copy, so later registrations do not change the list.
    */
   public static ArrayList getAll() {
      return new ArrayList(handlers.values());
   }
}
