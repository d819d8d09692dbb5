/*
 * Base world renderer. It reads map height and colours from the mission, collects weather effects
 * through its add methods, builds the shader programs and the tiled map when a surface is created,
 * and draws that map each frame at the data source's y offset. onSurfaceCreated must come before
 * onDrawFrame, since the map prop is created there. Route, position, tap and unlock hooks are
 * empty here for subclasses to override. mLastFrameNanoTime is set only in onSurfaceCreated in
 * this class, so a subclass has to advance it each frame for mDelta to stay a per-frame value.
 */
package com.dalralix.thewalk.ui.renderers;

import android.content.Context;

import com.dalralix.thewalk.data.json.Collectible;
import com.dalralix.thewalk.data.json.Mission;
import com.dalralix.thewalk.data.json.ScannableDetail;
import com.dalralix.thewalk.math.Colour;
import com.dalralix.thewalk.math.Route;
import com.dalralix.thewalk.ui.renderers.programs.ColourAlphaTextureProgram;
import com.dalralix.thewalk.ui.renderers.programs.ColourTextureProgram;
import com.dalralix.thewalk.ui.renderers.programs.TextureProgram;
import com.dalralix.thewalk.ui.renderers.props.CollectibleBubble;
import com.dalralix.thewalk.ui.renderers.props.PlayerPosition;
import com.dalralix.thewalk.ui.renderers.props.Prop;
import com.dalralix.thewalk.ui.renderers.props.ScanMarker;
import com.dalralix.thewalk.ui.renderers.props.TiledMap;
import com.dalralix.thewalk.ui.renderers.weather.FallingParticleEffect;
import com.dalralix.thewalk.ui.renderers.weather.FireParticleEffect;
import com.dalralix.thewalk.ui.renderers.weather.FlockingParticleEffect;
import com.dalralix.thewalk.ui.renderers.weather.WeatherCreator;
import com.dalralix.thewalk.ui.renderers.weather.WindblownParticleEffect;
import com.dalralix.thewalk.ui.renderers.weather.programs.FireParticleProgram;
import com.dalralix.thewalk.ui.renderers.weather.programs.FlockingProgram;
import com.dalralix.thewalk.ui.renderers.weather.programs.WeatherFallingProgram;
import com.dalralix.thewalk.ui.renderers.weather.programs.WeatherWindblownProgram;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * handles and draws the world of the walking game, and all of its elements
 */
public class WorldRenderer extends BaseRenderer {
    protected static final boolean PROFILING = false;

    private static final String TAG = "WorldRenderer";
    protected static final boolean SHOW_GHOST_POSITION = false;
    protected static final boolean DEBUG = false;

    protected static final Colour SHADOW_COLOUR = new Colour(1.0f, 1.0f, 1.0f, 0.6f);
    protected static final Colour INACTIVE_PATH_COLOUR = new Colour(1.0f, 1.0f, 1.0f, 1.0f);


    // Particle Effect Members
    private WeatherCreator mWeatherCreator;
    /**
     * Within this class only the add methods below append to these lists. Subclasses draw them.
     */
    protected ArrayList<WindblownParticleEffect> mWindblownParticles;
    protected ArrayList<FallingParticleEffect> mFallingParticles;
    protected ArrayList<FlockingParticleEffect> mFlockingParticles;
    protected ArrayList<FireParticleEffect> mFireParticles;
    /**
     * The file name is kept until onSurfaceCreated, where the TiledMap is built from it.
     */
    private String mapImagePath;

    // Props
    protected Prop mMap;
    protected ScannableDetailHolder[] scannableDetailHolders;
    protected BubbleHolder[] bubbleHolders;

    // Other members
    protected long mThisFrameNanoTime;
    protected long mLastFrameNanoTime;
    protected int mMapHeight;
    protected Colour mPathAccentColour;
    protected Colour mBubblesColour;
    protected float mDelta;
    protected PlayerPosition ghostPlayerPosition;

    protected PlayerPosition realPlayerPosition;

    /**
     * Assigned at the end of the constructor, after weather setup.
     */
    protected WorldRendererDataSource dataSource;
    protected WorldRendererDelegate delegate;


    class ScannableDetailHolder {
        ScannableDetail detail;
        ScanMarker marker;
        boolean closeToPlayer = false;
    }

    class BubbleHolder {
        Collectible collectible;
        CollectibleBubble bubble;
    }

    /**
     * mMapHeight is set before setUpParticleSystem, which passes it to each weather effect.
     * dataSource and delegate are assigned only afterwards, so they are still null while weather
     * is being created.
     */
    public WorldRenderer(WorldRendererDataSource dataSource, WorldRendererDelegate delegate, Mission mission, Route route, Context context) {
        super(context);
        dataSource.getTransitionProfiler().lapTime("WorldRenderer#WorldRenderer(...) entered");
        mMapHeight = mission.getMapData().getHeight();
        mPathAccentColour = mission.getMapData().getPathColour();
        mBubblesColour = Colour.multiply(mPathAccentColour, 0.7f);

        mWeatherCreator = new WeatherCreator(this);
        mWindblownParticles = new ArrayList<WindblownParticleEffect>();
        mFallingParticles = new ArrayList<FallingParticleEffect>();
        mFlockingParticles = new ArrayList<FlockingParticleEffect>();
        mFireParticles = new ArrayList<FireParticleEffect>();
        // Weather effects are created here, at construction, before any GL surface exists.
        setUpParticleSystem(mission.getMapData().getSpecialEffects());
        mapImagePath = mission.getMapData().getFileName();

        this.dataSource = dataSource;
        this.delegate = delegate;
    }


    @Override
    public float getWixelYTranslation() {
        // The wixel offset comes straight from the data source on every call.
        return dataSource.getYOffsetWixels();
    }

    /**
     * Empty hook that subclasses override to create player markers.
     */
    protected void setUpPlayerPositions() {

    }

    private void setUpParticleSystem(String[] specialEffects) {
        // One createWeather call per effect name. An empty array gives no weather.
        for (String type : specialEffects) {
            mWeatherCreator.createWeather(this, type, mMapHeight);
        }
    }

    public void addWeatherEffect(WindblownParticleEffect particleSystem) {
        mWindblownParticles.add(particleSystem);
    }

    public void addWeatherEffect(FallingParticleEffect particleSystem) {
        mFallingParticles.add(particleSystem);
    }

    public void addWeatherEffects(FlockingParticleEffect particleSystem) {
        mFlockingParticles.add(particleSystem);
    }

    public void addWeatherEffects(ArrayList<FireParticleEffect> particleSystems) {
        // Fire effects arrive as a group and are appended in list order.
        mFireParticles.addAll(particleSystems);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        super.onSurfaceCreated(gl, config);
        dataSource.getTransitionProfiler().lapTime("WorldRenderer#onSurfaceCreated()");

        // All programs are made before the map and before any prop can draw with them.
        TextureProgram.make(getContext());
        ColourTextureProgram.make(getContext());
        ColourAlphaTextureProgram.make(getContext());
        WeatherWindblownProgram.make(getContext());
        WeatherFallingProgram.make(getContext());
        FlockingProgram.make(getContext());
        FireParticleProgram.make(getContext());

        // The map is created only here.
        mMap = new TiledMap(this, mapImagePath, mMapHeight, getContext());

        // Resets the clock so the first frame's delta measures from surface creation.
        mLastFrameNanoTime = System.nanoTime();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        super.onDrawFrame(gl);

        mThisFrameNanoTime = System.nanoTime();
        // Example: 16,666,667 ns between frames gives mDelta ≈ 0.0167 s.
        mDelta = (float)(mThisFrameNanoTime - mLastFrameNanoTime) / 1000000000.0f;

        // Update the y offset from the data source
        setPixelYTranslation((int)dataSource.getYOffset());
        // Pixel and wixel offsets are both refreshed every frame; the pixel one is truncated to an
        // int.
        setWixelYTranslation(dataSource.getYOffsetWixels());

        // The map is drawn first, so everything a subclass draws afterward lies over it.
        mMap.draw(mScaleMatrixBuffer);
    }

    /**
     * Tap coordinates arrive in wixels. There is no hit handling here.
     */
    public void onTap(float xWixels, float yWixels) {

    }

    public void onPositionChanged() {
    }

    @Override
    protected void onFinishedDrawingFirstFrame() {
        delegate.onRenderingStarted();
    }


    /**
     * Empty here. Subclasses recolour and relabel their props from the route.
     */
    public void onRouteChanged() {
    }

    public void unlockScannableDetail(ScannableDetail scannableDetail) {
    }
}
