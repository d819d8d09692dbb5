/*
 * Turns a weather name from map data into effects on the world renderer. A static table maps each
 * name to its WeatherType. createWeather looks the name up and routes the type to one of four
 * effect creators built once in the constructor: windblown, falling, flocking or fire. The
 * resulting effect is added to the renderer passed to that call.
 */
package com.dalralix.thewalk.ui.renderers.weather;

import com.dalralix.thewalk.WalkApplication;
import com.dalralix.thewalk.ui.renderers.WorldRenderer;

import java.util.HashMap;

public class WeatherCreator {
    /**
     * The keys are exactly the enum constant names, so a new WeatherType must also be added here
     * or createWeather reports it as not found.
     */
    private static final HashMap<String, WeatherType> weatherMap = new HashMap<>();

    static {
        weatherMap.put("LIGHT_FOG", WeatherType.LIGHT_FOG);
        weatherMap.put("VERY_LIGHT_FOG", WeatherType.VERY_LIGHT_FOG);
        weatherMap.put("BROWN_FOG", WeatherType.BROWN_FOG);
        weatherMap.put("THICK_FOG", WeatherType.THICK_FOG);
        weatherMap.put("BLACK_FOG", WeatherType.BLACK_FOG);

        weatherMap.put("LIGHT_WIND", WeatherType.LIGHT_WIND);
        weatherMap.put("COLD_WIND", WeatherType.COLD_WIND);
        weatherMap.put("COLD_WIND_UPWARDS", WeatherType.COLD_WIND_UPWARDS);
        weatherMap.put("BLIZZARD_WIND", WeatherType.BLIZZARD_WIND);
        weatherMap.put("BLIZZARD_SHARDS", WeatherType.BLIZZARD_SHARDS);
        weatherMap.put("BLOSSOM", WeatherType.BLOSSOM);
        weatherMap.put("AUTUMN_LEAVES", WeatherType.AUTUMN_LEAVES);

        weatherMap.put("LIGHT_RAIN", WeatherType.LIGHT_RAIN);
        weatherMap.put("HEAVY_RAIN", WeatherType.HEAVY_RAIN);
        weatherMap.put("MEDIUM_SNOW", WeatherType.MEDIUM_SNOW);
        weatherMap.put("ABSTRACT_SNOW", WeatherType.ABSTRACT_SNOW);

        weatherMap.put("SEA_GULLS", WeatherType.SEA_GULLS);
        weatherMap.put("BLUE_BIRDS", WeatherType.BLUE_BIRDS);
        weatherMap.put("GREEN_BIRDS", WeatherType.GREEN_BIRDS);
        weatherMap.put("BLACK_BIRDS", WeatherType.BLACK_BIRDS);
        weatherMap.put("BATS", WeatherType.BATS);

        weatherMap.put("EPISODE_SIX_FIRE", WeatherType.EPISODE_SIX_FIRE);
        weatherMap.put("EPISODE_FOURTEEN_FIRE", WeatherType.EPISODE_FOURTEEN_FIRE);
        weatherMap.put("EPISODE_SIXTEEN_FIRE", WeatherType.EPISODE_SIXTEEN_FIRE);
        weatherMap.put("EPISODE_TWENTY_FIRE", WeatherType.EPISODE_TWENTY_FIRE);
    }

    private WindblownWeatherCreator mWindblownWeather;
    private FallingWeatherCreator mFallingWeather;
    private FlockingEffectCreator mFlockingEffect;
    private FireEffectCreator mFireEffect;

    /**
     * One instance of each creator is kept and reused for every createWeather call, and all four
     * receive the same renderer.
     */
    public WeatherCreator(WorldRenderer worldRenderer) {
        mWindblownWeather = new WindblownWeatherCreator(worldRenderer);
        mFallingWeather = new FallingWeatherCreator(worldRenderer);
        mFlockingEffect = new FlockingEffectCreator(worldRenderer);
        mFireEffect = new FireEffectCreator(worldRenderer);
    }


    /**
     * mapHeight goes to every creator except the fire one. Unknown names are logged and ignored
     * without throwing.
     */
    public void createWeather(WorldRenderer worldRenderer, String weather, int mapHeight) {
        WeatherType weatherEffect;

        try {
            // HashMap returns null for a name it does not hold, including a null name, so the null
            // check below handles a miss. The loading message prints before that check, so an
            // unknown name logs both lines.
            weatherEffect = weatherMap.get(weather);
            System.out.println("WeatherCreator: loading weather effect: " + weather);
        } catch (Exception illegalState) {
            System.out.println("WeatherCreator: Weather name " + weather + " not matched to profile");
            return;
        }

        if (weatherEffect == null) {
            System.out.println("WeatherCreator: weather effect " + weather + " not found");
            return;
        }

        // The nine fog and wind types from here through BLIZZARD_WIND are skipped entirely when
        // WalkApplication.useLowGraphics is set.
        switch (weatherEffect) {
            case LIGHT_FOG:
                if (!WalkApplication.useLowGraphics) {
                    worldRenderer.addWeatherEffect(mWindblownWeather.createWeather(weatherEffect, mapHeight));
                }
                break;
            case VERY_LIGHT_FOG:
                if (!WalkApplication.useLowGraphics) {
                    worldRenderer.addWeatherEffect(mWindblownWeather.createWeather(weatherEffect, mapHeight));
                }
                break;
            case BROWN_FOG:
                if (!WalkApplication.useLowGraphics) {
                    worldRenderer.addWeatherEffect(mWindblownWeather.createWeather(weatherEffect, mapHeight));
                }
                break;
            case THICK_FOG:
                if (!WalkApplication.useLowGraphics) {
                    worldRenderer.addWeatherEffect(mWindblownWeather.createWeather(weatherEffect, mapHeight));
                }
                break;
            case BLACK_FOG:
                if (!WalkApplication.useLowGraphics) {
                    worldRenderer.addWeatherEffect(mWindblownWeather.createWeather(weatherEffect, mapHeight));
                }
                break;
            case LIGHT_WIND:
                if (!WalkApplication.useLowGraphics) {
                    worldRenderer.addWeatherEffect(mWindblownWeather.createWeather(weatherEffect, mapHeight));
                }
                break;
            case COLD_WIND:
                if (!WalkApplication.useLowGraphics) {
                    worldRenderer.addWeatherEffect(mWindblownWeather.createWeather(weatherEffect, mapHeight));
                }
                break;
            case COLD_WIND_UPWARDS:
                if (!WalkApplication.useLowGraphics) {
                    worldRenderer.addWeatherEffect(mWindblownWeather.createWeather(weatherEffect, mapHeight));
                }
                break;
            case BLIZZARD_WIND:
                if (!WalkApplication.useLowGraphics) {
                    worldRenderer.addWeatherEffect(mWindblownWeather.createWeather(weatherEffect, mapHeight));
                }
                break;
            // These three windblown types have no low-graphics check, so they load under either
            // graphics setting.
            case BLIZZARD_SHARDS:
                worldRenderer.addWeatherEffect(mWindblownWeather.createWeather(weatherEffect, mapHeight));
                break;
            case BLOSSOM:
                worldRenderer.addWeatherEffect(mWindblownWeather.createWeather(weatherEffect, mapHeight));
                break;
            case AUTUMN_LEAVES:
                worldRenderer.addWeatherEffect(mWindblownWeather.createWeather(weatherEffect, mapHeight));
                break;
            // Rain and snow go to the falling creator under either graphics setting and, like the
            // windblown types, through addWeatherEffect.
            case LIGHT_RAIN:
                worldRenderer.addWeatherEffect(mFallingWeather.createWeather(weatherEffect, mapHeight));
                break;
            case HEAVY_RAIN:
                worldRenderer.addWeatherEffect(mFallingWeather.createWeather(weatherEffect, mapHeight));
                break;
            case MEDIUM_SNOW:
                worldRenderer.addWeatherEffect(mFallingWeather.createWeather(weatherEffect, mapHeight));
                break;
            case ABSTRACT_SNOW:
                worldRenderer.addWeatherEffect(mFallingWeather.createWeather(weatherEffect, mapHeight));
                break;
            // Bird types go through addWeatherEffects rather than addWeatherEffect. The flocking
            // creator builds one flock whose vertical bounds and respawn bands come from the map
            // height.
            case SEA_GULLS:
                worldRenderer.addWeatherEffects(mFlockingEffect.createWeather(weatherEffect, mapHeight));
                break;
            case BLUE_BIRDS:
                worldRenderer.addWeatherEffects(mFlockingEffect.createWeather(weatherEffect, mapHeight));
                break;
            case GREEN_BIRDS:
                worldRenderer.addWeatherEffects(mFlockingEffect.createWeather(weatherEffect, mapHeight));
                break;
            case BLACK_BIRDS:
                worldRenderer.addWeatherEffects(mFlockingEffect.createWeather(weatherEffect, mapHeight));
                break;
            // Fire effects take no map height and are added through addWeatherEffects, like the
            // flocks.
            case EPISODE_SIX_FIRE:
                worldRenderer.addWeatherEffects(mFireEffect.createWeather(weatherEffect));
                break;
            case EPISODE_FOURTEEN_FIRE:
                worldRenderer.addWeatherEffects(mFireEffect.createWeather(weatherEffect));
                break;
            case EPISODE_SIXTEEN_FIRE:
                worldRenderer.addWeatherEffects(mFireEffect.createWeather(weatherEffect));
                break;
            case EPISODE_TWENTY_FIRE:
                worldRenderer.addWeatherEffects(mFireEffect.createWeather(weatherEffect));
                break;
        }
    }

    /**
     * Each name must match a weatherMap key, and each constant needs a case in createWeather for a
     * lookup to produce an effect.
     */
    public enum WeatherType {
        LIGHT_FOG,
        VERY_LIGHT_FOG,
        BROWN_FOG,
        THICK_FOG,
        BLACK_FOG,
        LIGHT_WIND,
        COLD_WIND,
        COLD_WIND_UPWARDS,
        BLIZZARD_WIND,
        BLIZZARD_SHARDS,
        BLOSSOM,
        AUTUMN_LEAVES,
        LIGHT_RAIN,
        HEAVY_RAIN,
        MEDIUM_SNOW,
        ABSTRACT_SNOW,
        SEA_GULLS,
        BLUE_BIRDS,
        GREEN_BIRDS,
        BLACK_BIRDS,
        BATS,
        EPISODE_SIX_FIRE,
        EPISODE_FOURTEEN_FIRE,
        EPISODE_SIXTEEN_FIRE,
        EPISODE_TWENTY_FIRE,
    }
}
