/*
 * Wraps a handle (fRef) to a native MATLAB array along with its dimensions, class code and
 * complex/sparse flags. Each operation on the array is sent as a REF_CMD message through
 * MatlabLooper, and the answer is read back from that message's "result" entry. Live instances are
 * filled in by the two private factory hooks. The public constructors build objects with no
 * handle. dispose releases the handle directly on the MATLAB thread. From any other thread it adds
 * the object to a shared static Vector and registers one Runnable with whenMatlabReady, and that
 * Runnable's run drains the whole queue. getData, cellAt and fieldAt return null when called off
 * the MATLAB thread.
 */
package com.mathworks.jmi.types;

import com.mathworks.jmi.MatlabLooper;
import com.mathworks.jmi.MatlabMCR;
import com.mathworks.jmi.MatlabMCRFactory;
import com.mathworks.jmi.NativeMatlab;
import com.mathworks.services.message.MWMessage;

import java.util.Vector;

/**
 * Implements Runnable so an instance can be handed to whenMatlabReady, but run drains the shared
 * dispose queue for every pending instance, not only this one.
 */
public class MLArrayRef implements Runnable
{
    // Array type constants
    public static final int mxUNKNOWN_CLASS  =  0;
    public static final int mxCELL_CLASS     =  1;
    public static final int mxSTRUCT_CLASS   =  2;
    public static final int mxLOGICAL_CLASS  =  3;
    public static final int mxCHAR_CLASS     =  4;
    private static final int mxVOID_CLASS     =  5; // don't expose this to outside world
    public static final int mxDOUBLE_CLASS   =  6;
    public static final int mxSINGLE_CLASS   =  7;
    public static final int mxINT8_CLASS     =  8;
    public static final int mxUINT8_CLASS    =  9;
    public static final int mxINT16_CLASS    = 10;
    public static final int mxUINT16_CLASS   = 11;
    public static final int mxINT32_CLASS    = 12;
    public static final int mxUINT32_CLASS   = 13;
    public static final int mxINT64_CLASS    = 14;
    public static final int mxUINT64_CLASS   = 15;
    public static final int mxFUNCTION_CLASS = 16;
    public static final int mxOPAQUE_CLASS   = 17;
    public static final int mxOBJECT_CLASS   = 18;

    // Additional type information
    public static final int COMPLEX = 1;
    /**
     * Bit values combined in fAttributes, so 3 means an array that is both sparse and complex.
     */
    public static final int SPARSE = 2;

    // Commands for MATLABAPI
    private static final int REF_CMD = (-15);
    /**
     * Sub-command codes sent as the "cmd" integer of a REF_CMD message; the receiving side picks
     * the operation from this value.
     */
    private static final int DISPOSE = 0;
    private static final int GET_DATA = 1;
    private static final int CONVERT_IMAGEDATA = 2;
    private static final int CONVERT_CDATA = 3;
    private static final int CELL_AT = 4;
    private static final int CELL_INFO_AT = 5;
    private static final int IS_CELL_STR = 6;
    private static final int  FIELD_AT = 7;
    private static final int  FIELD_INFO_AT = 8;
    private static final int  FIELD_NAMES = 9;

    /**
     * Zero means no MATLAB array is held, and every method that posts a message checks this first;
     * doDispose resets it to zero so a second dispose posts nothing.
     */
    private long fRef;
    private int fAttributes;    // COMPLEX and SPARSE flags

    //  These are indexed by mxXXXX_CLASS (above)
    private int fType; // mxCELL_CLASS, mxSTRUCT_CLASS, etc


    //  A matlab array's dimensionality is fDims.length >= 2
    //  fDims[0] is always M (the number of rows)
    private int[] fDims;

    // Need a matlab mcr to queue clean up object
    private MatlabMCR fMatlabMCR;

    // Private support

/*
    Note that several objects are sharing the set of "dirty" MX objects to
    be disposed of in the MATLAB running, however, only the first of these 
    should register with MATLAB to run.
*/
    private static boolean sDisposePending = false;
    /**
     * Shared by all instances and created lazily in dispose under the class lock; its monitor also
     * guards sDisposePending.
     */
    private static Vector sDispose = null;

    /**
     * The dims array is stored by reference, not copied, and the MCR comes from the plain
     * getForCurrentMCR lookup.
     */
    private static Object createMLArrayRef(long ref, int[] dims, int type, int attributes)
        // Hook called only from matlabapi
    {
        // callback from Matlab : not to be used externaly
        MLArrayRef lArrayRef = new MLArrayRef();
        lArrayRef.fRef = ref;
        lArrayRef.fDims = dims;
        lArrayRef.fType =  type;
        lArrayRef.fAttributes = attributes;

        return lArrayRef;
    }

    /**
     * Differs from createMLArrayRef only in passing false to the MCR lookup through the private
     * constructor.
     */
    private static Object createMLArrayRefInNonMatlabThread(long ref, int[] dims, int type, int attributes)
        // This "variant" is called only from matlabapi
    {
        // callback from Matlab : not to be used externaly
        MLArrayRef lArrayRef = new MLArrayRef(false);
        lArrayRef.fRef = ref;
        lArrayRef.fDims = dims;
        lArrayRef.fType =  type;
        lArrayRef.fAttributes = attributes;

        return lArrayRef;
    }

    private long getRef()
        // hook called only by matlabapi.
    {
        return fRef;
    }

    // Public
    //  (For the dispose method look at the "Cleanup objects" section)

    public MLArrayRef()
    {
        // The constructor is used both in and out of the Matlab Thread
        fMatlabMCR = MatlabMCRFactory.getForCurrentMCR();
    }

    /**
     * Builds a placeholder with fRef zero and 0x0 dims; a code outside 1..18 leaves fType at
     * mxUNKNOWN_CLASS and fDims null, so toString prints "[invalid]" and getNDimensions returns 0.
     */
    public MLArrayRef(int type)
    {
        this();

        // No real matlab object is constructed here but a valid set of values set
        // type must be one of mxXXX_CLASS, excluding mxUNKNOWN_CLASS
        if ( type >= mxCELL_CLASS && type <= mxOBJECT_CLASS) {
            fType = type;
            fDims = new int[2];
        }
    }

    private MLArrayRef(boolean forMatlabThread)
        // Used only by internal JMI code via matlabapi.
    {
        fMatlabMCR = MatlabMCRFactory.getForCurrentMCR(forMatlabThread);
    }

    // Image Data (really very general stuff)
    private static int[] convert2ImageData(MLArrayRef ref, boolean cData )
    {
        // Stays null unless the handle is live, the array has exactly three dimensions with 3 in
        // the third, and the class is double or uint8; a 480x640x3 uint8 array qualifies, a
        // 480x640 one does not.
        int[] imageData = null;
        
        if (ref!=null && ( (0L!=ref.fRef) && (3==ref.getNDimensions())) ) {
            // Matlab handles only 3 dims here (m,n,rgb-padding)
            int[] refDims = ref.fDims;
            int paddingDim = refDims[2];
            if ( ( 3==paddingDim ) && ( ref.isDouble() || ref.isUint8() ) ) {
                MWMessage lMWGetData = new MWMessage(REF_CMD);
                if ( cData ) { 
                    lMWGetData.addInteger("cmd",CONVERT_CDATA);
                } else {
                    lMWGetData.addInteger("cmd",CONVERT_IMAGEDATA);
                }
                lMWGetData.addObject("arguments",ref);

                // The result is read back from this same message object immediately after posting.
                MatlabLooper.postMatlabMessage(lMWGetData);
                imageData = (int[]) lMWGetData.findData("result");
            }
        } 
        return imageData;
    }

    /**
     * Differs from convertCData only in the sub-command sent.
     */
    public static int[] convertImageData(MLArrayRef ref)
    {
        return convert2ImageData(ref, false);
    }

    public static int[] convertCData(MLArrayRef ref)
    {
        return convert2ImageData(ref, true);
    }

    // Cleanup objects
    private static void doDispose(MLArrayRef ref)
    {
	// DISPOSE is posted only while a handle is held, and fRef is then zeroed so the same handle is
	// never released twice; dims and type are cleared in every case, so afterwards the object
	// reports unknown class, zero dimensions and "[invalid]".
	if (ref.fRef != 0L){
            MWMessage mwDispose = new MWMessage(REF_CMD);
            mwDispose.addInteger("cmd",DISPOSE);
            mwDispose.addObject("arguments",ref);
            MatlabLooper.postMatlabMessage(mwDispose);
            ref.fRef = 0L;
	}
        ref.fDims = null;
        ref.fType = mxUNKNOWN_CLASS;
    }

    /**
     * Returns null without posting when no handle is held; the caller decides which thread this
     * runs on.
     */
    private static Object doGetData(MLArrayRef ref)
    {
	Object result = null;
	if (ref.fRef != 0L){
            MWMessage mwGetData = new MWMessage(REF_CMD);
            mwGetData.addInteger("cmd",GET_DATA);
            mwGetData.addObject("arguments",ref);
            MatlabLooper.postMatlabMessage(mwGetData);
            result = mwGetData.findData("result");
        }
        return result;
    }        

    /**
     * Holds the queue lock for the whole drain and clears the pending flag first, so a dispose
     * that enqueues while this runs sees the flag false and registers a fresh Runnable instead of
     * being stranded.
     */
    private static void doRun()
    {
        synchronized(sDispose) {
            sDisposePending = false;
            // This method will run on matlab thread
            while (sDispose.size() > 0) {
                // Entries are taken from the front, so handles are released in the order dispose
                // queued them.
                MLArrayRef ref = (MLArrayRef) sDispose.elementAt(0);
                sDispose.removeElementAt(0);
                doDispose(ref);
            }
        }
    }

    // Implements the Runnable public method
    public void run()
    {
        doRun();
    }


    // Cleanup objects
    public void dispose() 
	throws RuntimeException
    { 
        if ( fRef == 0L) {
            // Nothing is held on the MATLAB side, only the local state is reset
            doDispose(this);
	} else if (NativeMatlab.nativeIsMatlabThread()) {
            doDispose(this);
        } else {
            // The lazy creation holds the class lock, so two threads cannot each create a Vector.
            synchronized (MLArrayRef.class) {
                if (sDispose == null) {
                    sDispose = new Vector();
                }
            }
            // Only the first dispose since the last drain registers with whenMatlabReady; later
            // calls just enqueue, and the registered instance's run disposes everyone's entries.
            synchronized (sDispose) {
                sDispose.addElement(this);
                if (sDisposePending == false) {
                    // Query Matlab to run this method 
                    sDisposePending = true;
                    fMatlabMCR.whenMatlabReady(this);
                }
            }
        }
    }

    /**
     * Lets garbage collection release a live handle; on a thread where nativeIsMatlabThread
     * reports false this takes the queued path, which keeps the object referenced from sDispose
     * until the drain.
     */
    public void finalize()
	throws RuntimeException
    {
        this.dispose();
    }

    /**
     * Returns null both when no handle is held and when called off the MATLAB thread; the editor's
     * setCachedScalar relies on this and retries on the MATLAB thread.
     */
    public Object getData() 
        throws RuntimeException
    {
	Object lData = null;
        
	if ( 0L == fRef) {
	    return lData;
        }
        
	if (NativeMatlab.nativeIsMatlabThread()) {
	    lData = doGetData(this);
        }
	
	return lData;
    }

    // Accessors for the array dimensions, number of elements, and class
    public int[] getDimensions()
    {
        // Callers get a copy and may modify it freely; the result is null for placeholders built
        // with a bad code and after dispose.
        int[] d = null;
        if (fDims != null) {
            d = new int[fDims.length];
            System.arraycopy(fDims, 0, d, 0, fDims.length);
        }
        return d;
    }

    public int getM()
    {
        int m = 0;
        if (fDims != null) {
            // Zero when dims are unset, so a disposed reference reads as empty.
            m = fDims[0];
        }
        return m;
    }

    public int getN()
    {
        // For more than two dimensions all trailing sizes are folded in: 2x3x4 gives N = 12, so
        // M*N still equals the 24 elements.
        int n = 0;
        if (fDims != null) {
            if (fDims.length > 2) {
                n = 1;
                for (int i = 1; i < fDims.length; ++i) {
                    n = n * fDims[i];
                }
            } else {
                n = fDims[1];
            }
        }
        return n;
    }

    public int getNDimensions() {
        int ndim = 0;
        if (null != fDims) {
            ndim = fDims.length;
        }
        return ndim;
    }

    public int getType()
    {
        return fType;
    }

    public boolean isEmpty()
    {
        // Also true for disposed or invalid references, since getM and getN both return 0 without
        // dims.
        return getM() == 0 || getN() == 0;
    }

    public boolean isCell()
    {
        return (fType == mxCELL_CLASS);
    }

    public boolean isChar()
    {
        return (fType == mxCHAR_CLASS);
    }

    public boolean isComplex()
    {
        // Tests a single bit, so a sparse complex array (attributes 3) reports true here and in
        // isSparse.
        return (fAttributes & COMPLEX) != 0;
    }

    public boolean isSparse()
    {
        return (fAttributes & SPARSE) != 0;
    }

    public boolean isStruct()
    {
        return (fType == mxSTRUCT_CLASS);
    }

    public boolean isDouble()
    {
        return (fType == mxDOUBLE_CLASS);
    }

    public boolean isSingle()
    {
        return (fType == mxSINGLE_CLASS);
    }

    public boolean isInt8()
    {
        return (fType == mxINT8_CLASS);
    }

    public boolean isUint8()
    {
        return (fType == mxUINT8_CLASS);
    }

    public boolean isInt16()
    {
        return (fType == mxINT16_CLASS);
    }

    public boolean isUint16()
    {
        return (fType == mxUINT16_CLASS);
    }

    public boolean isInt32()
    {
        return (fType == mxINT32_CLASS);
    }

    public boolean isUint32()
    {
        return (fType == mxUINT32_CLASS);
    }

    public boolean isInt64()
    {
        return (fType == mxINT64_CLASS);
    }

    public boolean isUint64()
    {
        return (fType == mxUINT64_CLASS);
    }

    public boolean isObject()
    {
        return (fType == mxOBJECT_CLASS);
    }

    public boolean isOpaque()
    {
        return (fType == mxOPAQUE_CLASS);
    }

    public boolean isLogical()
    {
        return (fType == mxLOGICAL_CLASS);
    }

    public boolean isFunctionObject()
    {
        return (fType == mxFUNCTION_CLASS);
    }

    public boolean isUnknown()
    {
        return (fType == mxUNKNOWN_CLASS);
    }

    /**
     * Codes outside 0..18 fall through the switch to "unknown", the same text as code 0.
     */
    private final String typeToString(int type)
    {
        switch (type) {
        case mxUNKNOWN_CLASS:
            return "unknown";
        case mxCELL_CLASS:
            return "cell";
        case mxSTRUCT_CLASS:
            return "struct";
        case mxLOGICAL_CLASS:
            return "logical";
        case mxCHAR_CLASS:
            return "char";
        case mxVOID_CLASS:
            return "void";
        case mxDOUBLE_CLASS:
            return "double";
        case mxSINGLE_CLASS:
            return "single";
        case mxINT8_CLASS:
            return "int8";
        case mxUINT8_CLASS:
            return "uint8";
        case mxINT16_CLASS:
            return "int16";
        case mxUINT16_CLASS:
            return "uint16";
        case mxINT32_CLASS:
            return "int32";
        case mxUINT32_CLASS:
            return "uint32";
        case mxINT64_CLASS:
            return "int64";
        case mxUINT64_CLASS:
            return "uint64";
        case mxFUNCTION_CLASS:
            return "function_handle";
        case mxOPAQUE_CLASS:
            return "opaque";
        case mxOBJECT_CLASS:
            return "object";
        }
        return "unknown";
    }

    public String toString()
    {
        // representation
        StringBuffer s = new StringBuffer();
        // Example: a 2x3 sparse complex double prints "[2x3  double array (sparse complex)]"; an
        // array with more than three dimensions shows only its count, such as "[4D  double
        // array]".
        if (fDims != null) {
            s.append('[');
            if (fDims.length > 3) {
                s.append(fDims.length);
                s.append('D');
            } else {
                s.append(fDims[0]);
                s.append('x');
                s.append(fDims[1]); 
                if (fDims.length == 3) {
                    s.append('x');
                    s.append(fDims[2]); 
                }
            }
            s.append("  ");
            s.append(typeToString(fType));
            s.append(" array");
            if (isSparse()) {
                s.append(" (sparse");
                if (isComplex()) {
                    s.append(" complex");
                }
                s.append(")");
            } else if (isComplex()) {
                s.append(" (complex)");
            }
            s.append(']');
        } else {
            s.append("[invalid]");
        }
        return s.toString();
    }

    public  boolean isCellStr()
        throws RuntimeException

    {
        Boolean result = null;
        // Returns false when the array is not a cell, no handle is held, or no result comes back.
        if ( isCell() && (fRef != 0L))  {
            MWMessage mwData = new MWMessage(REF_CMD);
            mwData.addInteger("cmd", IS_CELL_STR);
            mwData.addObject("arguments",MLArrayRef.this);
            MatlabLooper.postMatlabMessage(mwData);
            result =(Boolean)(mwData.findData("result"));
        }
        return (result != null)?result.booleanValue():false;
    }


    public  MLArrayRef cellInfoAt(int i)
        throws RuntimeException

    {
        // Unlike cellAt, this sub-command is posted from any thread.
        return doCellAt(CELL_INFO_AT, i);
    }

    public  MLArrayRef cellAt(int i)
        throws RuntimeException

    {
        return doCellAt(CELL_AT, i);
    }

    private MLArrayRef doCellAt(int command, int i)
    {
        MLArrayRef lRef = null;
        // CELL_AT is only served on the Matlab thread
        if ( isCell() && (fRef != 0L) &&
             !( (CELL_AT == command) && (NativeMatlab.nativeIsMatlabThread() == false) ) ) {
            MWMessage mwData = new MWMessage(REF_CMD);
            mwData.addInteger("cmd", command);
            mwData.addInteger("value", i);
            mwData.addObject("arguments",MLArrayRef.this);
            MatlabLooper.postMatlabMessage(mwData);
            lRef = (MLArrayRef)(mwData.findData("result"));
        }
        return lRef;
    }

    // Struct Element at 
    public String [] fieldNames()
    {
        String [] fields = null;
        // Null unless this is a struct with a live handle.
        if ( isStruct() && (fRef != 0L))  {
            MWMessage mwData = new MWMessage(REF_CMD);
            mwData.addInteger("cmd", FIELD_NAMES);
            mwData.addObject("arguments",MLArrayRef.this);
            MatlabLooper.postMatlabMessage(mwData);
            fields =(String [])(mwData.findData("result"));
        }
        return fields;
    }
    
    public MLArrayRef fieldInfoAt(String field, int index)
    {
        // Unlike fieldAt, this sub-command is posted from any thread.
        return doFieldAt(FIELD_INFO_AT, field, index );
    }

    public MLArrayRef fieldAt(String field, int index )
    {
        return doFieldAt(FIELD_AT, field, index );
    }

    private MLArrayRef doFieldAt(int command, String field, int index )
    {
        MLArrayRef ref = null;
        // FIELD_AT is only served on the Matlab thread
        if ( isStruct() && (fRef != 0L) && 
             !( (FIELD_AT == command) && (NativeMatlab.nativeIsMatlabThread() == false) ) ) {
            // The field name travels as "string" and the element index as "value" in the same
            // message.
            MWMessage mwData = new MWMessage(REF_CMD);
            mwData.addInteger("cmd", command);
            mwData.addInteger("value", index );
            mwData.addObject("string", field );
            mwData.addObject("arguments",MLArrayRef.this);
            MatlabLooper.postMatlabMessage(mwData);
            ref = (MLArrayRef)(mwData.findData("result"));
        }
        return ref;
    }

}
