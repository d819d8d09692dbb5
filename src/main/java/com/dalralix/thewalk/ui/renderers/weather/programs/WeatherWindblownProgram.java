/*
 * Drives the windblown-particle shader pair with a 16-float interleaved vertex per draw. Besides
 * origin and texture coordinates, each vertex carries start and end positions, a_BezStartPosition
 * and a_BezEndPosition, birth time, lifespan, alpha and angle delta. make stores the instance for
 * get, and the constructor resolves three uniform and ten attribute locations. start uploads the
 * matrix, time and texture unit 0 and maps the attributes. finish disables them after the draw.
 */
package com.dalralix.thewalk.ui.renderers.weather.programs;

import android.content.Context;
import android.opengl.GLES20;

import com.dalralix.thewalk.R;
import com.dalralix.thewalk.gl.Texture;
import com.dalralix.thewalk.ui.renderers.programs.Program;

import java.nio.FloatBuffer;

public class WeatherWindblownProgram extends Program {
	private static WeatherWindblownProgram mInstance;
	
	private int muMVPMatrixHandle;
    private int muCurrentTimeHandle;
    private int muTextureHandle;
    
    private int maOriginHandle;
    private int maStartPositionHandle;
    private int maEndPositionHandle;
    private int maBezStartHandle;
    private int maBezEndHandle;
    private int maTexHandle;
    private int maBornHandle;
    private int maLifespanHandle;
    private int maAlphaHandle;
    private int maAngleDeltaHandle;
    
    // 16 floats per vertex, 4 bytes each
    private static int mStride = 64;

    public static WeatherWindblownProgram make(Context context) {
    	mInstance = new WeatherWindblownProgram(context);
    	return mInstance;
    }
    
    /**
     * Throws if make has not run, rather than returning null.
     */
    public static WeatherWindblownProgram get() {
    	if (mInstance == null) {
    		throw new RuntimeException("Cannot get instance - program not loaded by renderer");
    	}
    	else {
    		return mInstance;
    	}
    }
    
    private WeatherWindblownProgram(Context context) {
    	// The vertex shader is the constant-rotation windblown resource. The fragment shader is
    	// the same particle one the other programs in this package use.
    	super(context, R.raw.vsh_windblown_particle_constant_rotation, R.raw.fsh_particle);
    	
    	muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_MVPMatrix");
		muCurrentTimeHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_CurrentTime");
		muTextureHandle = GLES20.glGetUniformLocation(mProgramHandle, "u_Texture");
		
		maOriginHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Origin");
		maStartPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_StartPosition");
		maEndPositionHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_EndPosition");
        maBezStartHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_BezStartPosition");
        maBezEndHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_BezEndPosition");
		maTexHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_TextureCoord");
        maLifespanHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Lifespan");
        // Lifespan sits at offset 13 and birth time at 12, the reverse of their lookup order here.
        // Only the offsets given in start decide where each is read.
        maBornHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Born");
        maAlphaHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_Alpha");
        maAngleDeltaHandle = GLES20.glGetAttribLocation(mProgramHandle, "a_AngleDelta");
    }
    
    public void start(FloatBuffer mvpMatrix, FloatBuffer data, Texture texture, float currentTime) {        
        // The program must be active before the uniform writes below.
        GLES20.glUseProgram(mProgramHandle);
        GLES20.glUniformMatrix4fv(muMVPMatrixHandle, 1, false, mvpMatrix);        
        GLES20.glUniform1f(muCurrentTimeHandle, currentTime);  
        
        // Unit 0 for the sampler matches the GL_TEXTURE0 activation. The bind must come after
        // glActiveTexture to land on that unit.
        GLES20.glUniform1i(muTextureHandle, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getHandle());

        // Offset 4: (2) X,Y
        enableVertexAttribArray(data, 4, maStartPositionHandle, 2, mStride);
        
        // Offset 6: (2) X,Y
        enableVertexAttribArray(data, 6, maEndPositionHandle, 2, mStride);

        // Offset 8: (2) X,Y
        enableVertexAttribArray(data, 8, maBezStartHandle, 2, mStride);

        // Offset 10: (2) X,Y
        enableVertexAttribArray(data, 10, maBezEndHandle, 2, mStride);

        // Offset 0: (2)  X,Y
        enableVertexAttribArray(data, 0, maOriginHandle, 2, mStride);	
        
        // Offset 2: (2)  u,v
        enableVertexAttribArray(data, 2, maTexHandle, 2, mStride);	
        
        // Offset 13: (1) lifespan
        enableVertexAttribArray(data, 13, maLifespanHandle, 1, mStride);	
        
        // Offset 12: (1) birth time
        enableVertexAttribArray(data, 12, maBornHandle, 1, mStride);	
        
        // Offset 14: (1) alpha
        enableVertexAttribArray(data, 14, maAlphaHandle, 1, mStride);
        
        // Offset 15: (1) angle delta
        enableVertexAttribArray(data, 15, maAngleDeltaHandle, 1, mStride);
    }
    
    public void finish() {
    	// Disables the ten attributes that start enabled. A field added to start needs a line here
    	// too.
    	GLES20.glDisableVertexAttribArray(maOriginHandle);
    	GLES20.glDisableVertexAttribArray(maStartPositionHandle);
    	GLES20.glDisableVertexAttribArray(maEndPositionHandle);
    	GLES20.glDisableVertexAttribArray(maBezStartHandle);
    	GLES20.glDisableVertexAttribArray(maBezEndHandle);
    	GLES20.glDisableVertexAttribArray(maTexHandle);
    	GLES20.glDisableVertexAttribArray(maLifespanHandle);
    	GLES20.glDisableVertexAttribArray(maBornHandle);
    	GLES20.glDisableVertexAttribArray(maAlphaHandle);
    	GLES20.glDisableVertexAttribArray(maAngleDeltaHandle);
    }
}
