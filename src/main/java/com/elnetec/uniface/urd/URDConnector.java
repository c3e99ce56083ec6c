package com.elnetec.uniface.urd;

/*
 *
 * URDconnector is used to dynamically create new middleware objects.
 * 
 *
 */
public class URDConnector implements URDError
{
  /**
   * args[0] has the form "TYPE:rest". "UV8:xyz" loads com.elnetec.uniface.urd.uv8.MWModule and
   * passes "xyz" to init in place of args[0].
   */
  public static IMiddleware open( String args[] )
  throws URDException
  {
    IMiddleware asv = null;
    try
    {
      // != null
      String[] argList = new String[ args.length ];
      // Copying keeps the replacement of element 0 below out of the caller's array. A null element
      // throws here and is reported as URD_NO_MW_MODULE.
      for ( int i=0; i < argList.length; i++ )
        argList[i] = new String( args[i] );

      // middleware is the first of the argument list
      String middleware = argList[0];
      if ( middleware == null ) middleware = "";

      if ( ( URDDebug.debug & URDDebug.DBG_MW ) != 0 )
      	System.out.println("DBG_MW: trying to connect to middleware "+middleware);

      int idx = middleware.indexOf(':');
      // A string without ':', including "", fails with URD_NO_MODULE_PARM.
      if ( idx == -1 ) throw new URDException( URDError.URD_NO_MODULE_PARM );
      String mtype    = middleware.substring(0, idx);

      // Dynamic creation of the middleware module instance
      Class mware = getMiddleware( mtype );
      asv = (IMiddleware) mware.newInstance();

      // Initialization of the middleware module
      argList[0] = middleware.substring(idx+1);
      asv.init( argList );

      if ( ( URDDebug.debug & URDDebug.DBG_MW ) != 0 )
        System.out.println("DBG_MW: created middleware "+mtype);
    }
    catch( URDException ex )
    {
      // URDExceptions, for example from init, pass through unchanged.
      throw ex;
    }
    catch( Exception ex )
    {
      // Every other failure, such as a missing class, a failed instantiation or a wrong type,
      // becomes URD_NO_MW_MODULE.
      throw new URDException( URDError.URD_NO_MW_MODULE );
    }
    return asv;
  }


  private static Class getMiddleware( String type )
  throws URDException
  {
    try
    {
      String ASVpackage = "com.elnetec.uniface.urd.";
      // The type is lowercased to form the package name.
      String classname = type.toLowerCase(); // should be lower case
      Class clazz = Class.forName( ASVpackage+classname+".MWModule" );
      return clazz;
    }
    catch( Exception ex )
    {
      throw new URDException( URDError.URD_NO_MW_MODULE );
    }
  }


  public static String getType(String middleware)
  {
    // == null, empty string
    String mtype = "";
    // middleware option exists
    if ( middleware != null )
    {
      int idx = middleware.indexOf(':');
      // separator exists and is not the first character
      if ( idx != -1 && idx != 0 )
        mtype = middleware.substring(0, idx);
    }
    return mtype;
  }


}
