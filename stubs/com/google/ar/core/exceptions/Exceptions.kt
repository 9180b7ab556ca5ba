// Stand-in for ARCore's exceptions (com.google.ar.core.exceptions): ARCore is not served by any
// registry here, and no device is rebuilt. These are the ones the app and the stand-in throw.
package com.google.ar.core.exceptions

open class UnavailableException(message: String) : Exception(message)

class UnavailableDeviceNotCompatibleException : UnavailableException("device is not AR-capable")

class UnavailableArcoreNotInstalledException : UnavailableException("ARCore is not installed")

class UnavailableUserDeclinedInstallationException : UnavailableException("ARCore installation declined")

class CameraNotAvailableException : Exception("camera not available")

class UnsupportedConfigurationException(message: String) : RuntimeException(message)
