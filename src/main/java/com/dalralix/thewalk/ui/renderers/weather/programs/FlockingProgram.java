/*
 * Drives the flocking-particle shader pair with a 9-float interleaved vertex per draw. make builds
 * the program and stores it in a static field for get. The constructor resolves four uniform and
 * six attribute locations once. start activates the program, uploads the matrix, scaled time
 * delta, flap time and texture unit 0, then maps each attribute onto its slice of the vertex.
 * finish disables those six attributes after each draw.
 */
package com.dalralix.thewalk.ui.renderers.weather.programs;

import android.content.Context;
import android.opengl.GLES20;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.gl.Texture;
import com.dalralix.thewalk.ui.renderers.programs.Program;

import java.nio.FloatBuffer;

public class FlockingProgram extends Program {
	private static FlockingProgram mInstance;
	
	private int muMVPMatrixHandle;
    private int muTimeDeltaHandle;
    private int muTextureHandle;
    private int muFlapTimeHandle;
    
    private int maOriginHandle;
    private int maTextureHandle;
    private int maPositionHandle;
    private int maCycleTimeHandle;
    private int maCycleOffsetHandle;
    private int maAngleHandle;
    
    // 9 floats per vertex, 4 bytes each
    private static int mStride = 36;
    
    public static FlockingProgram make(Context context) {    	
    	mInstance = new FlockingProgram(context);
    	return mInstance;
    }
    
    /**
     * Throws rather than returning null when make has not run yet.
     */
    public static FlockingProgram get() {
    	if (mInstance == null) {
    		throw new RuntimeException("Cannot get instance - program not loaded by renderer");
    	}
    	else {
    		return mInstance;
    	}
    }
    
    private FlockingProgram(Context context) {
    	super(context, R.raw.vsh_flocking_particle, R.raw.fsh_particle);		
    	
    	muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVPMatrix");       
    	muTimeDeltaHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_TimeDelta");
        muTextureHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Texture");  
        muFlapTimeHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_FlapTime");
        
        maOriginHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Origin");
        maTextureHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_TextureCoord");    
        maPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Position");    
        maCycleTimeHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_CycleTime");
        // The shader reads the cycle-offset field as a_CycleProgress. This string, not the field
        // name, must match the shader source.
        maCycleOffsetHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_CycleProgress");
        maAngleHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Angle");
    }
    
    public void start(FloatBuffer mvpMatrix, FloatBuffer data, Texture texture, int size, float flapTime, float timeDelta) {   
        GLES20.glUseProgram(mProgramHandle);
        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mvpMatrix);
        // timeDelta is divided by 10^9 before upload, so 16,666,667 becomes about 0.0167. A
        // nanosecond delta therefore reaches the shader in seconds.
        GLES20.glUniform1f(muTimeDeltaHandle, (timeDelta / 1000000000.0f));
        // The sampler is set to unit 0, matching the GL_TEXTURE0 activation below. The bind must
        // follow glActiveTexture to land on that unit.
        GLES20.glUniform1i(muTextureHandle, 0);
        GLES20.glUniform1f(muFlapTimeHandle, flapTime);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getHandle());
        
        // Offset 0: (2)  X,Y
        enableVertexAttribArray(data, 0, maOriginHandle, 2, mStride);	
        
        // Offset 2: (2)  u,v
        enableVertexAttribArray(data, 2, maTextureHandle, 2, mStride);	
        
        // Offset 4: (2) X,Y
        enableVertexAttribArray(data, 4, maPositionHandle, 2, mStride);
        
        // Offset 6: Cycle time
        enableVertexAttribArray(data, 6, maCycleTimeHandle, 1, mStride);
        
        // Offset 7: Cycle offset
        enableVertexAttribArray(data, 7, maCycleOffsetHandle, 1, mStride);
        
        // Offset 8: Rotation
        enableVertexAttribArray(data, 8, maAngleHandle, 1, mStride);
    }
    
    public void finish() {
    	// Mirrors the six enables in start. An attribute added there needs a matching disable
    	// here.
    	GLES20.glDisableVertexAttribArray(maOriginHandle);
    	GLES20.glDisableVertexAttribArray(maTextureHandle);
    	GLES20.glDisableVertexAttribArray(maPositionHandle);
    	GLES20.glDisableVertexAttribArray(maCycleTimeHandle);
    	GLES20.glDisableVertexAttribArray(maCycleOffsetHandle);
    	GLES20.glDisableVertexAttribArray(maAngleHandle);
    }
}
