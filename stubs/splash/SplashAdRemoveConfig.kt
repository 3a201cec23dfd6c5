// Stands in for the ad SDK's splash-ad removal config (splash.SplashAdRemoveConfig), which can't be had.
package splash

interface SplashAdRemoveConfig
