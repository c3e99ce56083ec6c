package com.elnetec.uniface;

/**
 * Information of the Java Connector build. The exact build can for example be
 * used to check whether certain features are available in the current build.
 *
 */
public class Build
{
   /**
    * Returns the Java servlet specification version. The latest Uniface release
    * uses the Java servlet specification version 2.3.
    *
    * @return String
    *         <UL>
    *         <LI>the Java servlet version number (2.3)
    *         <UL>
    */
   public static final String getServletVersion()
   {
      if (initAttributes)
         setAttributes();
      return servletVersion;
   }

   /**
    * Returns the version.
    *
    * @return String
    *         <UL>
    *         <LI>the version number (5.4)
    *         <UL>
    */
   public static String getVersion()
   {
      if (initAttributes)
         setAttributes();
      return version;
   }

   /**
    * Returns the Uniface build name. The build name is coded in the following
    * way: VV for the major version followed by a dot (.) followed by the
    * subversion Vv followed by a dot followed by the editlevel vv. For example:
    * 9.7.01
    *
    * @return String
    *         <UL>
    *         <LI>the Uniface build name (9.7.01)
    *         <UL>
    */
   public static String getBuildName()
   {
      if (initAttributes)
         setAttributes();
      return buildName;
   }

   /**
    * Returns the Uniface build date.
    *
    * @return String
    *         <UL>
    *         <LI>the Uniface build date in the following format: YYYY-MM-DD.
    *         <UL>
    */
   public static final String getBuildDate()
   {
      if (initAttributes)
         setAttributes();
      return buildDate;
   }

   /**
    * Fills the four fields on first use. The values are constants, so running it more than once
    * gives the same result.
    */
   private static void setAttributes()
   {
      // The flag is cleared before the fields are set. From then on the getters return the stored
      // strings directly.
      initAttributes = false;
      // Do not change the Java servlet specification version
      servletVersion = "2.3";
      version = "5.4";
      buildName = "9.7.01";
      buildDate = "2015-09-07";
   }

   /**
    * Stays true until the first getter call. Each getter checks it, so the other fields are null
    * only before any getter has run.
    */
   private static boolean initAttributes = true;
   private static String servletVersion = null;
   private static String version = null;
   private static String buildName = null;
   private static String buildDate = null;
}
