/*
 * Drives the falling-particle shader pair with a 10-float interleaved vertex per draw, passing
 * most per-frame settings as uniforms rather than per vertex. make stores a new instance in a
 * static field that get returns. The constructor resolves eight uniform and seven attribute
 * locations once. start activates the program, uploads the matrix, time, alpha range, camera
 * height and centre, two int flags and texture unit 0, then maps the seven attributes. finish
 * disables them after each draw.
 */
package com.dalralix.thewalk.ui.renderers.weather.programs;

import android.content.Context;
import android.opengl.GLES20;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.data.Range;
import com.dalralix.thewalk.gl.Texture;
import com.dalralix.thewalk.ui.renderers.programs.Program;

import java.nio.FloatBuffer;

public class WeatherFallingProgram extends Program {
	private static WeatherFallingProgram mInstance;
	
	private int muMVPMatrixHandle;
    private int muCurrentTimeHandle;
    private int muAlphaHandle;
    private int muHeightHandle;
    private int muCentrePointHandle;
    private int muLockFallDirectionHandle;
    private int muLinearScaleHandle;
    private int muTextureHandle;
    
    private int maOriginHandle;
    private int maTextureHandle;
    private int maPositionHandle;
    private int maBornHandle;
    private int maCycleHandle;
    private int maScaleHandle;
    private int maRotationHandle;
    
    // 10 floats per vertex, 4 bytes each
    private static int mStride = 40;
    
    public static WeatherFallingProgram make(Context context) {
    	mInstance = new WeatherFallingProgram(context);
    	return mInstance;
    }
    
    /**
     * Throws until make has stored an instance.
     */
    public static WeatherFallingProgram get() {
    	if (mInstance == null) {
    		throw new RuntimeException("Cannot get instance - program not loaded by renderer");
    	}
    	else {
    		return mInstance;
    	}
    }
        
    /**
     * Needs a current GL context, since it queries locations on mProgramHandle after the base
     * constructor has run.
     */
    public WeatherFallingProgram(Context context) {
    	super(context, R.raw.vsh_falling_particle, R.raw.fsh_particle);		
    	
    	muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVPMatrix");       
    	muCurrentTimeHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_CurrentTime"); 
		// The alpha range goes to a two-component uniform, with min in the first slot and max in
		// the second.
		muAlphaHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_AlphaRange"); 
		muHeightHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_StartHeight");
		muCentrePointHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_CentrePoint");
		muLockFallDirectionHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_LockFallDirection");
		muLinearScaleHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_UseLinearScale");
        muTextureHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Texture");  
        
        maOriginHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Origin");
        maTextureHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_TextureCoord");    
        maPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Position");    
        maBornHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_StartTime");
        maCycleHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Lifespan");
        maScaleHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Scale");
        maRotationHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_InitialAngle");
    }
    
    /**
     * currentTime, in whole microseconds, is sent as a float uniform. The two int flags are passed
     * as integer uniforms.
     */
    public void start(FloatBuffer mvpMatrix, FloatBuffer data, Texture texture, float currentTime, Range alphaRange, float camHeight, float camX, float camY, int lockToFallDirection, int useLinearScaling) {
        // The program must be in use before the uniform writes that follow.
        GLES20.glUseProgram(mProgramHandle);
        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mvpMatrix);
        GLES20.glUniform1f(muCurrentTimeHandle, currentTime);
        // alphaRange and texture are dereferenced without a null check. A null for either throws
        // NullPointerException partway through setup, after the program is already in use.
        GLES20.glUniform2f(muAlphaHandle, alphaRange.getMin(), alphaRange.getMax());
        GLES20.glUniform1f(muHeightHandle, camHeight);
        // Camera x and y share the single two-component uniform u_CentrePoint, while camera height
        // goes to u_StartHeight just above.
        GLES20.glUniform2f(muCentrePointHandle, camX, camY);
        GLES20.glUniform1i(muLockFallDirectionHandle, lockToFallDirection);
        GLES20.glUniform1i(muLinearScaleHandle, useLinearScaling);
        GLES20.glUniform1i(muTextureHandle, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getHandle());
        
        // Offset 0: (2)  X,Y
        enableVertexAttribArray(data, 0, maOriginHandle, 2, mStride);	
        
        // Offset 2: (2)  u,v
        enableVertexAttribArray(data, 2, maTextureHandle, 2, mStride);	
        
        // Offset 4: (2) X,Y
        enableVertexAttribArray(data, 4, maPositionHandle, 2, mStride);
        
        // Offset 6: (1) birth time (scalar)
        enableVertexAttribArray(data, 6, maBornHandle, 1, mStride);	
        
        // Offset 7: (1) lifespan (scalar)
        enableVertexAttribArray(data, 7, maCycleHandle, 1, mStride);	
        
        // Offset 8: (1) scale value
        enableVertexAttribArray(data, 8, maScaleHandle, 1, mStride);
        
        // Offset 9: (1) initial angle
        enableVertexAttribArray(data, 9, maRotationHandle, 1, mStride);
    }
    
    public void finish() {
    	// Disables the seven attributes that start enabled. The two lists must stay in step.
    	GLES20.glDisableVertexAttribArray(maOriginHandle);
    	GLES20.glDisableVertexAttribArray(maTextureHandle);
    	GLES20.glDisableVertexAttribArray(maPositionHandle);
    	GLES20.glDisableVertexAttribArray(maBornHandle);
    	GLES20.glDisableVertexAttribArray(maCycleHandle);
    	GLES20.glDisableVertexAttribArray(maScaleHandle);
    	GLES20.glDisableVertexAttribArray(maRotationHandle);
    }
}
