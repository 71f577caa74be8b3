package com.ixnoria.sdk.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class is used to implement a fixed queue
 * 
 */
public class CircularBuffer<T> {

    /* The underlying buffer */
    private T[] buffer;
    
    /* The current headId of the buffer */
    private int headId;

    /**
     * Constructor for circular buffers of fixed size
     */
    @SuppressWarnings("unchecked")
	public CircularBuffer(int maxSize) {
        // maxSize must be positive: zero makes add fail on the empty array, and a negative value
        // throws here.
        buffer = (T[]) new Object[maxSize]; // Java cannot allocate with generic type!
        headId = 0;
    }

    /**
     * Method for whether or not the buffer has no capacity
     * @return boolean - True if the circular buffer has no capacity
     */
    public boolean isEmpty() {
        // True only for a zero-size buffer; it says nothing about how many slots hold data.
        return capacity() <= 0;
    }

    /**
     * Method for returning the capacity of the circular buffer
     * @return int - the capacity of the circular buffer
     */
    public int capacity() {
        return buffer.length;
    }
    
    /**
     * Method for adding a data value at the head of the circular buffer
     * @param data - The new value to be added
     */
    public void add(T data) {
    	
        // Overwrites the oldest slot once the buffer has wrapped, so older data is silently
        // replaced.
        buffer[headId] = data;
        headId = (headId + 1) % buffer.length;
    }
    
    /**
     * Method for retrieving an object at a specific pointerId
     * @param pointerId - the pointerId of the object to be returned
     * @return T - the value at the pointerId
     */
    public T get(int pointerId) {
    	
        // Indexes wrap: with capacity 5, get(7) reads slot 2. A negative pointerId gives a
        // negative index and throws.
        int adjustedIndex = pointerId % buffer.length;
        return (T) buffer[adjustedIndex];
    }
    
    /**
     * Method for retrieving the headId pointer of the buffer
     * @return int - which slot is the headId pointer pointing to
     */
    public int getHead() {
    	
        return headId;
    }
    
    /**
     * Method for retrieving a range within the buffer, indexed from start (inclusive) to end
     * (exclusive). If the end is < start, it will wrap around.
     * 
     * (1) The index may be greater than the current capacity.
     * 
     * @param start - a pointer to the starting index
     * @param end - a pointer to the ending index
     * @return List<T> a List of the elements from start to end, end excluded
     */
    public List<T> getRange(int start, int end) {
    	
    	List<T> range = new ArrayList<T>();
    	
    	// Wrap example with capacity 5: start 3, end 1 becomes end 6, which reads slots 3, 4 and
    	// 0. start equal to end returns an empty list.
    	if (end < start) {
    		end += buffer.length;
    	}
    	
    	for (int i = start; i < end; i++) {
    		range.add(get(i));
    	}
    	
    	return range;
    }

    /**
     * Method for clearing the storage of the circular buffer.  Maintains
     * buffer size.
     */
    @SuppressWarnings("unchecked")
	public void clear() {
        // A new array drops the references to the old elements; the capacity is unchanged.
        buffer = (T[]) new Object[capacity()];
        headId = 0;
    }

    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("CircularBuffer(");
        result.append("size=").append(buffer.length).append(", "); 
        result.append("head=").append(headId);
        result.append(")");
        return result.toString();
    }
}
