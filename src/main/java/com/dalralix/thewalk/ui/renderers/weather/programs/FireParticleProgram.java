/*
 * Drives the fire-particle shader pair, feeding it one interleaved float buffer per draw. make
 * passes the vertex and fragment shader resources to the Program base class and caches the
 * instance in a static field that get returns, so make must run first, with a current GL context.
 * The constructor resolves three uniform and eleven attribute locations once. start activates the
 * program, uploads the matrix, current time and texture unit, and points each attribute at its
 * slice of a 14-float vertex. finish disables those eleven attributes after the draw.
 */
package com.dalralix.thewalk.ui.renderers.weather.programs;

import android.content.Context;
import android.opengl.GLES20;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.gl.Texture;
import com.dalralix.thewalk.ui.renderers.programs.Program;

import java.nio.FloatBuffer;

public class FireParticleProgram extends Program {
	/**
	 * Shared instance. Each make call replaces it, and get returns whatever make stored last.
	 */
	private static FireParticleProgram mInstance;
	
	private int muMVPMatrixHandle;
    private int muCurrentTimeHandle;
    private int muTextureHandle;

    private int maOriginHandle;
    private int maStartPositionHandle;
    private int maDriftVelocityHandle;
    private int maDriftAngleHandle;
    private int maScaleDeltaHandle;
    private int maTexHandle;
    private int maBornHandle;
    private int maLifespanTimeHandle;
    private int maHeightHandle;
    private int maAngleDeltaHandle;
    private int maAlphaHandle;
    
    // 14 floats per vertex, 4 bytes each
    private static int mStride = 56;
    
    public static FireParticleProgram make(Context context) {    	
    	mInstance = new FireParticleProgram(context);
    	return mInstance;
    }
    
    /**
     * Throws a RuntimeException rather than returning null until make has run.
     */
    public static FireParticleProgram get() {
    	if (mInstance == null) {
    		throw new RuntimeException("Cannot get instance - program not loaded by renderer");
    	}
    	else {
    		return mInstance;
    	}
    }
    
    private FireParticleProgram(Context context) {
    	super(context, R.raw.vsh_fire_particle, R.raw.fsh_particle);
    	
    	// Each location is looked up once. A uniform name the shader lacks yields -1, and GL
    	// ignores writes to -1, so a misspelt name fails silently.
    	muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVPMatrix");
		muCurrentTimeHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_CurrentTime");
		muTextureHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Texture");
		
		maOriginHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Origin");
		maStartPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_StartPosition");
		// Some shader-side names differ from the field names, such as drift velocity read as
		// a_Velocity. The string must match the vertex shader source.
		maDriftVelocityHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Velocity");
		maDriftAngleHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_DriftAngle");
		maScaleDeltaHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_ScaleDelta");
		maTexHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_TextureCoord");
		maBornHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Born");
		maAlphaHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Alpha");
		maAngleDeltaHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_AngleDelta");
		maLifespanTimeHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Lifespan");
		maHeightHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Height");
    }
    
    public void start(FloatBuffer mvpMatrix, FloatBuffer data, Texture texture, float currentTime) {        
        // The program must be in use before the glUniform calls, which write to the current
        // program.
        GLES20.glUseProgram(mProgramHandle);
        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mvpMatrix);        
        GLES20.glUniform1f(muCurrentTimeHandle, currentTime);  
        
        // The sampler reads unit 0 and the texture is bound on GL_TEXTURE0. Change both together,
        // and bind after glActiveTexture.
        GLES20.glUniform1i(muTextureHandle, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getHandle());
        
        // Offset 0: (2)  X,Y
        enableVertexAttribArray(data, 0, maOriginHandle, 2, mStride);	
        
        // Offset 4: (2) X,Y
        enableVertexAttribArray(data, 4, maStartPositionHandle, 2, mStride);
        
        // Offset 6: (1) Drift Velocity (scalar)
        enableVertexAttribArray(data, 6, maDriftVelocityHandle, 1, mStride);
        
        // Offset 7: (1) Drift Angle
        enableVertexAttribArray(data, 7, maDriftAngleHandle, 1, mStride);
        
        // Offset 11: (1) Scale Delta (scalar)
        enableVertexAttribArray(data, 11, maScaleDeltaHandle, 1, mStride);
        
        // Offset 2: (2)  u,v
        enableVertexAttribArray(data, 2, maTexHandle, 2, mStride);	
        
        // Offset 8: (1) birth time
        enableVertexAttribArray(data, 8, maBornHandle, 1, mStride);	
        
        // Offset 10: (1) alpha
        enableVertexAttribArray(data, 10, maAlphaHandle, 1, mStride);
        
        // Offset 9: (1) angle delta
        enableVertexAttribArray(data, 9, maAngleDeltaHandle, 1, mStride);

        // Offset 12: (1) lifespan
        enableVertexAttribArray(data, 12, maLifespanTimeHandle, 1, mStride);	
        
        // Offset 13: (1) start height
        enableVertexAttribArray(data, 13, maHeightHandle, 1, mStride);	
    }
    
    public void finish() {
    	// Must disable exactly the eleven attributes that start enabled. One left on stays enabled
    	// for later draws that use the same index.
    	GLES20.glDisableVertexAttribArray(maOriginHandle);
    	GLES20.glDisableVertexAttribArray(maStartPositionHandle);
    	GLES20.glDisableVertexAttribArray(maDriftVelocityHandle);
    	GLES20.glDisableVertexAttribArray(maDriftAngleHandle);
    	GLES20.glDisableVertexAttribArray(maScaleDeltaHandle);
    	GLES20.glDisableVertexAttribArray(maTexHandle);
    	GLES20.glDisableVertexAttribArray(maBornHandle);
    	GLES20.glDisableVertexAttribArray(maAlphaHandle);
    	GLES20.glDisableVertexAttribArray(maAngleDeltaHandle);
        GLES20.glDisableVertexAttribArray(maLifespanTimeHandle);
        GLES20.glDisableVertexAttribArray(maHeightHandle);
    }
}
