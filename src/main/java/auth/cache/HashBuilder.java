package auth.cache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Accumulates a hash value from a sequence of appended values.
 */
public class HashBuilder {
    /**
     * Each append computes result = 31 * result + h. Starting from 1, appending a hash of 5 and
     * then null gives (31 + 5) * 31 + 0 = 1116. Int overflow wraps silently.
     */
    static int PRIME = 31;
    
    private int result;
    
    /**
     * Constructs HashBuilder initialized to the value 1.
     */
    public HashBuilder() {
      result = 1;
    }

    /**
     * Appends an object to the hash compution.
     * 
     * @param object The object to append. If the object is null, 0 is appended.
     * @return HashBuilder object, to use for chained calls: builder.append(f1).append(f2).hash()
     */
    @NonNull
    public HashBuilder append(@Nullable Object object) {
      result = PRIME * result + (object == null ? 0 : object.hashCode());
      return this;
    }

    /**
     * @return the hash accumulated so far.
     */
    public int hash() {
      return result;
    }
    
    /**
     * Appends a boolean to the hash compution.
     * 
     * @param value The boolean to append.
     * @return HashBuilder object, to use for chained calls: builder.appendBoolean(f1).appendBoolean(f2).hash()
     */
    @NonNull
    public final HashBuilder appendBoolean(boolean value) {
      // true adds 1 and false adds 0, the same amount a null object adds in append.
      result = PRIME * result + (value ? 1 : 0);
      return this;
    }
}
