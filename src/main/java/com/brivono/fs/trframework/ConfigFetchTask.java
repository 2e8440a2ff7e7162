/*
 * Starts a broker config fetch in one of two ways, chosen by kind.
 */
package com.brivono.fs.trframework;

public final class ConfigFetchTask implements CommandStarter {
   public final int kind;
   public final TRBrokerConfig[] configs;

   public ConfigFetchTask(TRBrokerConfig[] configs, int kind) {
      this.kind = kind;
      this.configs = configs;
   }

   @Override
   public final void execute2(TRBroker broker, IntCallback callback) {
      switch(this.kind) {
      case 0: {
         TRBrokerConfig[] configs = this.configs;
         // Kind 0 queues a BrokerConfigCallback2 on the broker, passing the shared configs array
         // and the callback.
         broker.enqueue(new BrokerConfigCallback2(configs, callback, 0));
         return;
      }
      default: {
         TRBrokerConfig[] configs = this.configs;
         // Other kinds read into a fresh config tagged with the broker's id and info.
         // ConfigReadHandler receives the configs array, that new config and the callback.
         TRBrokerConfig config = new TRBrokerConfig();
         config.setBrokerId(broker.brokerId);
         config.setBrokerInfo(broker.getBrokerInfo());
         broker.readConfig(config, new ConfigReadHandler(configs, config, callback, 2));
         return;
      }
      }
   }
}
