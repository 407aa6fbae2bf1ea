package com.torrotro.xlplatform.utils

object ClassLoaderUtils {
  /**
   * The loader of the satellite's plugins; the start replaces it with one over the home's
   * extension folders.
   */
  @volatile var classLoader: ClassLoader = getClass.getClassLoader

  case class ClassByName(name: String) {
    def loadClass: Class[_] = Class.forName(name, false, classLoader)
  }
}
