/*
 * Serialises tagged fields into an Android Parcel. Each field starts with an int whose low 16 bits
 * hold the field id and whose high 16 bits hold the byte length. When the length is not known in
 * advance, the high bits are 0xFFFF and a separate int, patched after the value is written, holds
 * the length. Null values are skipped unless forceNull is set, which writes a zero-length header
 * instead. beginObjectHeader and finishObjectHeader bracket a whole object and must be paired
 * through the offset that begin returns.
 */
package app.parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ParcelWriter {
   public static int beginObjectHeader(Parcel out) {
      // Returns the position after the placeholder, which finishObjectHeader needs to patch the
      // object's length.
      return writeHeaderPlaceholder(out, 20293);
   }

   public static void finishObjectHeader(Parcel out, int n) {
      patchHeaderLength(out, n);
   }

   public static void writeBoolean(Parcel out, int id, boolean z) {
      writeSimpleHeader(out, id, 4);
      out.writeInt(z ? 1 : 0);
   }

   public static void writeBundle(Parcel out, int id, Bundle val, boolean forceNull) {
      if (val == null) {
         if (forceNull) {
            writeSimpleHeader(out, id, 0);
         }
      } else {
         int offset = writeHeaderPlaceholder(out, id);
         out.writeBundle(val);
         patchHeaderLength(out, offset);
      }
   }

   public static void writeBinder(Parcel out, int id, IBinder binder, boolean forceNull) {
      if (binder == null) {
         if (forceNull) {
            writeSimpleHeader(out, id, 0);
         }
      } else {
         int offset = writeHeaderPlaceholder(out, id);
         out.writeStrongBinder(binder);
         patchHeaderLength(out, offset);
      }
   }

   public static void writeInt(Parcel out, int id, int val) {
      writeSimpleHeader(out, id, 4);
      out.writeInt(val);
   }

   public static void writeLong(Parcel out, int id, long val) {
      writeSimpleHeader(out, id, 8);
      out.writeLong(val);
   }

   public static void writeParcelable(Parcel out, int id, Parcelable val, int flags, boolean forceNull) {
      if (val == null) {
         if (forceNull) {
            writeSimpleHeader(out, id, 0);
         }
      } else {
         int offset = writeHeaderPlaceholder(out, id);
         val.writeToParcel(out, flags);
         patchHeaderLength(out, offset);
      }
   }

   public static void writeString(Parcel out, int id, String val, boolean forceNull) {
      if (val == null) {
         if (forceNull) {
            writeSimpleHeader(out, id, 0);
         }
      } else {
         int offset = writeHeaderPlaceholder(out, id);
         out.writeString(val);
         patchHeaderLength(out, offset);
      }
   }

   public static void writeStringList(Parcel out, int id, List<String> val, boolean forceNull) {
      if (val == null) {
         if (forceNull) {
            writeSimpleHeader(out, id, 0);
         }
      } else {
         int offset = writeHeaderPlaceholder(out, id);
         out.writeStringList(val);
         patchHeaderLength(out, offset);
      }
   }

   /**
    * Writes the element count, then for each element either 0 for null or a size-prefixed body.
    */
   public static <T extends Parcelable> void writeParcelableArray(Parcel out, int id, T[] val, int flags, boolean forceNull) {
      if (val == null) {
         if (forceNull) {
            writeSimpleHeader(out, id, 0);
         }
      } else {
         int offset = writeHeaderPlaceholder(out, id);
         int length = val.length;
         out.writeInt(length);
         for (int index = 0; index < length; index++) {
            T item = val[index];
            if (item == null) {
               out.writeInt(0);
            } else {
               writeNestedParcelable(out, item, flags);
            }
         }
         patchHeaderLength(out, offset);
      }
   }

   /**
    * The id must fit in 16 bits; setting the high half to 0xFFFF marks that a length int follows.
    * Returns the position right after that int, where the value starts.
    */
   private static int writeHeaderPlaceholder(Parcel out, int id) {
      out.writeInt(id | 0xFFFF0000);
      out.writeInt(0);
      return out.dataPosition();
   }

   /**
    * n is the value start from writeHeaderPlaceholder, and its length int sits at n - 4. For
    * example, with start 108 and current position 128, 20 is written at 104 and the position goes
    * back to 128.
    */
   private static void patchHeaderLength(Parcel out, int n) {
      int offset = out.dataPosition();
      out.setDataPosition(n - 4);
      out.writeInt(offset - n);
      out.setDataPosition(offset);
   }

   private static void writeSimpleHeader(Parcel out, int id, int length) {
      // Length must stay below 0xFFFF to differ from the placeholder marker; for id 2 and length 4
      // the int is 0x00040002.
      out.writeInt(id | (length << 16));
   }

   /**
    * The 1 is only a placeholder. After writeToParcel runs, it is overwritten with the body's byte
    * length, and the position is moved back to the end.
    */
   private static <T extends Parcelable> void writeNestedParcelable(Parcel out, T val, int flags) {
      int origin = out.dataPosition();
      out.writeInt(1);
      int start = out.dataPosition();
      val.writeToParcel(out, flags);
      int end = out.dataPosition();
      out.setDataPosition(origin);
      out.writeInt(end - start);
      out.setDataPosition(end);
   }
}
