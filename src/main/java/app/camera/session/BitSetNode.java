/*
 * Holds one of four unrelated behaviours, chosen by the constructor and fixed in kind, and reuses
 * the same two fields for each. As a chained bitset, indices 0 to 63 live in this node's bits and
 * higher indices go to the child node with 64 subtracted. The poll timer, expiry policy and GATT
 * handler kinds read their settings from bits and their collaborator from child. The bitset
 * methods expect kind 1, and the other kind-specific methods cast child to their own type.
 */
package app.camera.session;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.os.SystemClock;

import com.brivono.fs.trframework.d1_2;
import com.brivono.fs.trframework.d3_2;
import com.brivono.fs.trframework.k3_2;
import com.brivono.fs.trframework.l5_2;
import com.brivono.fs.trframework.m1_2;
import com.brivono.fs.trframework.r3_2;
import com.brivono.fs.trframework.s4_2;

import java.util.ArrayList;
import java.util.UUID;

import replay.ExpiryPolicy;
import replay.Node;
import rx.Scheduler;
import rx.schedulers.Timestamped;
import status.ScanStatus;

public final class BitSetNode implements ExpiryPolicy, k3_2 {
   // 0: poll interval timer, 1: chained 64-bit bucket, 2: age-based expiry, 3: GATT service discovery handler
   public final int kind;
   /**
    * Holds the first active uptime for kind 0 (-1 until set), the 64 low bits for kind 1, the
    * maximum age in milliseconds for kind 2, and the timeout passed to z for kind 3.
    */
   public long bits;
   /**
    * Holds the monitor, the next 64-bit bucket, the scheduler or the broker, depending on kind.
    */
   public Object child;

   public BitSetNode(ConnectionMonitor monitor) {
      this.kind = 0;
      this.child = monitor;
      this.bits = -1L;
   }

   public BitSetNode() {
      this.kind = 1;
      this.bits = 0L;
   }

   public BitSetNode(long maxAgeMillis, Scheduler scheduler) {
      this.kind = 2;
      this.bits = maxAgeMillis;
      this.child = scheduler;
   }

   public BitSetNode(m1_2 broker, long timeout) {
      this.kind = 3;
      this.child = broker;
      this.bits = timeout;
   }

   /**
    * A missing child means every higher bit is already clear, so no child node is created here.
    */
   public void clearBit(int index) {
      if (index >= 64) {
         BitSetNode next = (BitSetNode)this.child;
         if (next != null) {
            next.clearBit(index - 64);
         }
      } else {
         // Shift binds tighter than xor, so this ANDs with the complement of the single-bit mask.
         this.bits &= 1L << index ^ -1L;
      }

   }

   /**
    * Counts set bits strictly below index across the chain, for example index 70 with a child
    * gives bitCount(bits) plus the child's count below 6.
    */
   public int countBitsBelow(int index) {
      BitSetNode next = (BitSetNode)this.child;
      int count;
      if (next == null) {
         if (index >= 64) {
            count = Long.bitCount(this.bits);
         } else {
            // (1L << index) - 1 keeps bits 0 to index-1, so index 0 gives a mask of 0 and a count
            // of 0.
            count = Long.bitCount(this.bits & (1L << index) - 1L);
         }
      } else if (index < 64) {
         count = Long.bitCount(this.bits & (1L << index) - 1L);
      } else {
         count = Long.bitCount(this.bits) + next.countBitsBelow(index - 64);
      }

      return count;
   }

   public void ensureChild() {
      if ((BitSetNode)this.child == null) {
         this.child = new BitSetNode();
      }

   }

   /**
    * Reading an index of 64 or more creates the child on demand, so lookups can lengthen the
    * chain.
    */
   public boolean getBit(int index) {
      boolean set = true;
      if (index >= 64) {
         this.ensureChild();
         set = ((BitSetNode)this.child).getBit(index - 64);
      } else if ((this.bits & 1L << index) == 0L) {
         set = false;
      }

      return set;
   }

   /**
    * Moves every bit at or above index up one place, writes value at index, and carries the old
    * bit 63 into the child's bit 0. For example, index 2 on 0b1011 keeps 0b11, shifts 0b1000 to
    * 0b10000, then setting gives 0b10111.
    */
   public void insertBit(int index, boolean value) {
      if (index >= 64) {
         this.ensureChild();
         ((BitSetNode)this.child).insertBit(index - 64, value);
      } else {
         long oldBits = this.bits;
         boolean carry;
         // The top bit has to be read before the shift below discards it.
         if ((Long.MIN_VALUE & oldBits) != 0L) {
            carry = true;
         } else {
            carry = false;
         }

         long lowMask = (1L << index) - 1L;
         this.bits = oldBits & lowMask | (~lowMask & oldBits) << 1;
         if (value) {
            this.setBit(index);
         } else {
            this.clearBit(index);
         }

         // An existing child is shifted even when the carry is false, so its bits stay aligned
         // with their indices.
         if (carry || (BitSetNode)this.child != null) {
            this.ensureChild();
            ((BitSetNode)this.child).insertBit(0, carry);
         }
      }

   }

   /**
    * Returns whether the bit was set, moves the higher bits down one place, and pulls the child's
    * bit 0 into bit 63. Emptied child nodes stay in the chain.
    */
   public boolean removeBit(int index) {
      if (index >= 64) {
         this.ensureChild();
         return ((BitSetNode)this.child).removeBit(index - 64);
      } else {
         long mask = 1L << index;
         long oldBits = this.bits;
         boolean wasSet;
         if ((oldBits & mask) != 0L) {
            wasSet = true;
         } else {
            wasSet = false;
         }

         this.bits = oldBits & ~mask;
         mask -= 1L;
         // Clearing the bit first means the bit rotated into position 63 is always zero, and the
         // low part is ORed back in unchanged.
         this.bits = Long.rotateRight(~mask & this.bits, 1) | this.bits & mask;
         BitSetNode next = (BitSetNode)this.child;
         if (next != null) {
            if (next.getBit(0)) {
               this.setBit(63);
            }

            ((BitSetNode)this.child).removeBit(0);
         }

         return wasSet;
      }
   }

   public void setBit(int index) {
      if (index >= 64) {
         this.ensureChild();
         ((BitSetNode)this.child).setBit(index - 64);
      } else {
         this.bits |= 1L << index;
      }

   }

   /**
    * Kind 0 goes back to -1 so the next active poll restarts its timer, and every other kind
    * zeroes this node and the rest of the chain.
    */
   public void clearAll() {
      switch (this.kind) {
         case 0:
            this.bits = -1L;
            break;
         default:
            this.bits = 0L;
            if ((BitSetNode)this.child != null) {
               ((BitSetNode)this.child).clearAll();
            }
      }

   }

   /**
    * Returns 700 while the monitor is inactive. Otherwise it steps up with time since the first
    * active call: 1000 up to 2 minutes, 2000 up to 5 minutes, then 4000. For example, 200000 ms
    * gives 2000. Inactivity does not reset the start time; only clearAll does.
    */
   public int getPollIntervalMs() {
      ConnectionMonitor monitor = (ConnectionMonitor)this.child;
      int interval;
      if (!monitor.isActive()) {
         interval = 700;
      } else {
         long time = SystemClock.uptimeMillis();
         if (this.bits == -1L) {
            this.bits = time;
         }

         time -= this.bits;
         if (time <= 120000L) {
            interval = 1000;
         } else if (time <= 300000L) {
            interval = 2000;
         } else {
            interval = 4000;
         }
      }

      return interval;
   }

   @Override
   public void evictExpired(ModuleStepListener list) {
      long now = ((Scheduler)this.child).now();

      while (list.size != 0 && this.isExpired(((Node)list.head).next.value, now)) {
         list.removeFirst();
      }

   }

   @Override
   public boolean isExpired(Object value, long now) {
      boolean expired;
      if (((Timestamped)value).getTimestampMillis() <= now - this.bits) {
         expired = true;
      } else {
         expired = false;
      }

      return expired;
   }

   /**
    * A null status takes the discovery path. A non-null status is stored on the broker's b and
    * reported with T(39466).
    */
   @Override
   public void b(d3_2 device, ScanStatus status) {
      if (status == null) {
         m1_2 broker = (m1_2)this.child;
         l5_2 session = s4_2.c(device);
         if (session != null) {
            device.j = session.b;
         }

         // Copying into a fresh list lets a null gatt yield an empty list, which then fails the
         // service lookup below.
         ArrayList<BluetoothGattService> services = new ArrayList<>();
         BluetoothGatt gatt = device.j;
         if (gatt != null) {
            services.addAll(gatt.getServices());
         }

         // Cleared before the search so a service from an earlier call cannot survive a failed
         // match.
         broker.e = null;
         for (BluetoothGattService candidate : services) {
            if (m1_2.C.equals(candidate.getUuid())) {
               broker.e = candidate;
               break;
            }
         }

         if (broker.e == null) {
            ((m1_2)this.child).T(39469);
            return;
         }

         m1_2 target = (m1_2)this.child;
         BluetoothGattService service = target.e;
         if (service != null) {
            target.i = service.getCharacteristic(m1_2.G);
            target.h = target.e.getCharacteristic(m1_2.E);
            target.g = target.e.getCharacteristic(m1_2.F);
            target.f = target.e.getCharacteristic(m1_2.D);
            target.j = target.e.getCharacteristic(m1_2.H);
            target.k = target.e.getCharacteristic(m1_2.I);
            target.l = target.e.getCharacteristic(m1_2.J);
         }

         // Characteristics k and l may be null, but the other five must all be found.
         if (target.f == null || target.g == null || target.h == null || target.i == null || target.j == null) {
            ((m1_2)this.child).T(39470);
            return;
         }

         if (target.t) {
            UUID serviceUuid = m1_2.C;
            target.o0();
            return;
         }

         long value = this.bits;
         target.R(4);
         r3_2 stats = target.b.p;
         stats.c.b(true);
         ++stats.l;
         stats.d.d();
         target.z(target.a_3, value, true, new d1_2(target, 0));
         return;
      }

      m1_2 broker = (m1_2)this.child;
      broker.b.t = status;
      broker.T(39466);
   }

   /**
    * For kind 1, the child's text comes first and is followed by "xx", so higher buckets print to
    * the left. toBinaryString drops leading zeros.
    */
   @Override
   public String toString() {
      String text;
      switch (this.kind) {
         case 1:
            if ((BitSetNode)this.child == null) {
               text = Long.toBinaryString(this.bits);
            } else {
               text = ((BitSetNode)this.child).toString() + "xx" + Long.toBinaryString(this.bits);
            }
            break;
         default:
            text = super.toString();
      }

      return text;
   }
}
