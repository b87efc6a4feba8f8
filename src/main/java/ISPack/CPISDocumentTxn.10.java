package ISPack;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;
import ISPack.ISUtil.JPISIsIndex;

import Jdts.Client.JtsConnection;
import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import NSMS.CSMSRqstr;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
	CPISDocumentTxn
	==================
	
		The class accepts socket parameters to connect to an Image Server and uses the
		Transaction APIs available on the Image Server.
*/
   public class CPISDocumentTxn implements JPISErrors, JPISConstants
   {
			  /**
			   * Deletes the document named by IsIndex from site nSiteId through the Image Server
			   * transaction API. Either JnetConn or sServerName must be given. The connection
			   * comes from JNDI when CImageServer.IsJNDI is set, otherwise from a new socket if
			   * JnetConn is null, otherwise from the caller's JnetConn.
			   */
			  public static void DeleteDocFromRemoteSite_MT(JtsConnection JnetConn , String sServerName, short nPortId, String sCabinetName, JPISIsIndex IsIndex,short nSiteId  )throws JPISException
			  {
					int nRet = 0 ;
					JtsImgSrvr Jtsconn = null;
					// True only when this method opened the connection itself. Only such
					// connections are closed here, so a caller's JnetConn stays open for reuse.
					boolean bConnected = false ;
					String sEnc = CImageServer.ISEncoding;
                    JPDBInteger ret=null;
	                // Check for connection
					    if( JnetConn == null && sServerName == null)
							   {
									CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
									throw new JPISException(-6001, "DeleteDocFromRemoteSite_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server."); 
							   }
					   // Check for port Id
					   if( 0 > nPortId || nPortId > 65535 )
					   {
							CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid PortId specified.", false, null);
							throw new JPISException(-6001,"DeleteDocFromRemoteSite_MT : Invalid PortId" + "  : " + nPortId + " specified."); 
                       }
                       if(sCabinetName == null)
                        {
							CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid cabinetName specified", false, null);
							throw new JPISException(-6001,"DeleteDocFromRemoteSite_MT : Invalid cabinetName" + "  : " + sCabinetName + " specified."); 
                       }
                       if(IsIndex == null)
                       {
                           CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid IsIndex specified", false, null);
							throw new JPISException(-6001,"DeleteDocFromRemoteSite_MT : Invalid IsIndex" + "  : " + IsIndex + " specified."); 
                       }
                       // Site ids must be positive, so 0 and negative values are rejected before
                       // any connection is made.
                       if(nSiteId <= 0)
                       {
						    CPISGeneral.ErrorLog_MT(3, -6001, "DeleteDocFromRemoteSite_MT", "Invalid SiteId specified.", false, null);
							throw new JPISException(-6001,"DeleteDocFromRemoteSite_MT : Invalid SiteId" + " : " + nSiteId + " specified."); 
                       }
                    
					   // JNDI is checked first, so it wins even when JnetConn or sServerName is
					   // supplied. Those arguments are still validated above.
					   if(CImageServer.IsJNDI)
					   {
						   try{
							    Jtsconn= new JtsImgSrvr(sEnc); 
                                Jtsconn.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);   
							    bConnected = true ;
							 }
							catch( JtsException e )
							{
							    nRet = e.getErrorCode();
								CPISGeneral.ErrorLog_MT(5, nRet, "DeleteDocFromRemoteSite_MT", e.errorMsg, false, null);
								throw new JPISException(nRet, "DeleteDocFromRemoteSite_MT : " + e.errorMsg);
							 }
                       }
                    
					   else if( JnetConn == null )
					   {
							try{
									Jtsconn= new JtsImgSrvr(sEnc);
									Jtsconn.NGOConnectToServer( sServerName, nPortId, 0);
									bConnected = true;
								}
							catch( JtsException e )
							{
								nRet = e.getErrorCode();
								CPISGeneral.ErrorLog_MT(5, nRet, "DeleteDocFromRemoteSite_MT", e.errorMsg, false, null);
								throw new JPISException(nRet, "DeleteDocFromRemoteSite_MT : " + e.errorMsg);
							}
					   }
					   else
							Jtsconn= new JtsImgSrvr(JnetConn, sEnc);
                        ret = new JPDBInteger();
						try{
							   Jtsconn.NGOISDeleteDocFromRemoteSite(sCabinetName, IsIndex.m_sVolumeId,IsIndex.m_nDocIndex,nSiteId,ret);
							   // A non-zero value is a server-side failure reported without an
							   // exception. The connection is closed before throwing, because
							   // nothing after the throw would close it.
							   if(ret.value !=0)
							   {
									nRet = ret.value;
									CPISGeneral.ErrorLog_MT(2, nRet, "DeleteDocFromRemoteSite_MT", ret.errorMsg, false, null);
									if( bConnected )
										Jtsconn.NGOCloseConnection();
									// JPISException is not a JtsException, so the catch below does
									// not run and the connection is not closed a second time.
									throw new JPISException(nRet, "DeleteDocFromRemoteSite_MT : " + ret.errorMsg);
							   }
                        }
                        catch (JtsException e) 
					   {
							nRet = e.getErrorCode();
							CPISGeneral.ErrorLog_MT(5, nRet, "DeleteDocFromRemoteSite_MT", e.errorMsg, false, null);
							if( bConnected )
								Jtsconn.NGOCloseConnection();
							throw new JPISException(nRet, "DeleteDocFromRemoteSite_MT : " + e.errorMsg);
						}
						// Success path: close only a connection this method opened.
						if( bConnected )
							Jtsconn.NGOCloseConnection();
   						}
   						
			 /**
			  * Salvages the document named by IsIndex. It uses the same connection rules as
			  * DeleteDocFromRemoteSite_MT: JNDI first, then a new socket when JnetConn is null,
			  * else the caller's connection, which is left open.
			  */
			 public static void SalvageDoc_MT(JtsConnection JnetConn , String sServerName, short nPortId, String sCabinetName, JPISIsIndex IsIndex )throws JPISException
			  {
					int nRet = 0 ;
					JtsImgSrvr Jtsconn = null;
					boolean bConnected = false ;
					String sEnc = CImageServer.ISEncoding;
                    JPDBInteger ret =null;
	                // Check for connection
					    if( JnetConn == null && sServerName == null)
							   {
									CPISGeneral.ErrorLog_MT(3, -6001, "SalvageDoc_MT", "Invalid Socket Handle or Connection parameters to connect to Transaction Server.", false, null);
									throw new JPISException(-6001, "SalvageDoc_MT : Invalid Socket Handle or Connection parameters to connect to Transaction Server."); 
							   }
					   // Check for port Id
					   if( 0 > nPortId || nPortId > 65535 )
					   {
							CPISGeneral.ErrorLog_MT(3, -6001, "SalvageDoc_MT", "Invalid PortId specified.", false, null);
							throw new JPISException(-6001,"SalvageDoc_MT : Invalid JtsPortId" + "  : " + nPortId + " specified."); 
                       }
                       if(sCabinetName == null)
                        {
							CPISGeneral.ErrorLog_MT(3, -6001, "SalvageDoc_MT", "Invalid cabinetName specified", false, null);
							throw new JPISException(-6001,"SalvageDoc_MT : Invalid cabinetName" + "  : " + sCabinetName + " specified."); 
                       }
                       if(IsIndex == null)
                       {
                           CPISGeneral.ErrorLog_MT(3, -6001, "SalvageDoc_MT", "Invalid IsIndex specified", false, null);
							throw new JPISException(-6001,"SalvageDoc_MT : Invalid IsIndex" + "  : " + IsIndex + " specified."); 
                       }
				
                    if(CImageServer.IsJNDI)
					   {
						   try{
							    Jtsconn= new JtsImgSrvr(sEnc); 
                                Jtsconn.NGOConnectToServer(CImageServer.ISProviderURL, CImageServer.ISJndiContextFactory, CImageServer.ISLookupBean);   
							    bConnected = true ;
						 	}
							catch( JtsException e )
							{
							    nRet = e.getErrorCode();
								CPISGeneral.ErrorLog_MT(5, nRet, "SalvageDoc_MT", e.errorMsg, false, null);
								throw new JPISException(nRet, "SalvageDoc_MT : " + e.errorMsg);
							}
						}
					   else if( JnetConn == null )
					   {
							try{
									  Jtsconn= new JtsImgSrvr(sEnc);
									   Jtsconn.NGOConnectToServer( sServerName, nPortId, 0);
									  bConnected = true;
								}
							catch( JtsException e )
							{
								nRet = e.getErrorCode();
								CPISGeneral.ErrorLog_MT(5, nRet, "SalvageDoc_MT", e.errorMsg, false, null);
								throw new JPISException(nRet, "SalvageDoc_MT : " + e.errorMsg);
							}
					   }
					   else
							Jtsconn= new JtsImgSrvr(JnetConn,sEnc);
                  			ret = new JPDBInteger();
						try{
				            Jtsconn.NGOISSalvageDoc(sCabinetName,IsIndex.m_sVolumeId,IsIndex.m_nDocIndex, ret);
			                // A non-zero value means the server refused the salvage. A connection
			                // opened here is closed before the exception leaves.
			                if(ret.value !=0)
						   {
								nRet = ret.value;
								CPISGeneral.ErrorLog_MT(2, nRet, "SalvageDoc_MT", ret.errorMsg, false, null);
								if( bConnected )
									Jtsconn.NGOCloseConnection();
								throw new JPISException(nRet, "SalvageDoc_MT : " + ret.errorMsg);
						   }
                        }
                        catch (JtsException e) 
					   {
							nRet = e.getErrorCode();
							CPISGeneral.ErrorLog_MT(5, nRet, "SalvageDoc_MT", e.errorMsg, false, null);
							if( bConnected )
								Jtsconn.NGOCloseConnection();
							throw new JPISException(nRet, "SalvageDoc_MT : " + e.errorMsg);
						}
						if( bConnected )
							  Jtsconn.NGOCloseConnection();
   						}
   						
   						
   			/**
   			 * Copies nLength bytes of the document body, starting nStartOffset bytes past its
   			 * header, into lpszFileName. Jtsconn is the caller's and is never closed here. p8Site
   			 * receives the site name reported by the server.
   			 */
   			public static void GetDocPartial_MT(String sCabinetName,JPISIsIndex IsIndex,String sPartialTicket,int nStartOffset,int nLength, String lpszFileName,JtsImgSrvr Jtsconn, CSMSRqstr RqstrForCallBack,short RequestedSiteId, boolean fWrite, RandomAccessFile fp,JPDBString p8Site) throws JPISException
		   {
                    int nRet = 0 ;
              
                // Check for different parameters
                if( sCabinetName == null)
		        {
                        CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT", "Invalid cabinet name specified.", fWrite, fp);
                        throw new JPISException(-6001,"Invalid Cabinet Name : " + sCabinetName + " specified."); 
		        }
                
                if( IsIndex == null )
		        {
                        CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT", "Invalid IsIndex specified.", fWrite, fp);
                        throw new JPISException(-6001,"Invalid IsIndex : NULL  specified."); 
                }

                // A null ticket is treated as empty, so the checks below need no null test.
                if( sPartialTicket == null )
                    sPartialTicket  = new String("");
                
		        // A negative document index is accepted only when a partial ticket identifies the
		        // document instead.
		        if( IsIndex.m_nDocIndex < 0 && sPartialTicket.equals("") )
		        {
				         CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial", "No valid index passed", fWrite, fp);
                         throw new JPISException(-6001,"No valid index passed"); 
		        }
                
                if( p8Site == null )
                       {
                            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT", "Invalid Output Parameter For SiteName:NULL specified.", fWrite, fp);
                            throw new JPISException(-6001,"Invalid Output Parameter For SiteName: " + p8Site + " specified."); 
                       }    
                       
                       // Make sure the target file can be created
                       try{
                                File file = new File(lpszFileName);
                                RandomAccessFile xx = new RandomAccessFile(file, "rw");
                                xx.close();
                       }
                       catch( NullPointerException e)
                       {
                            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT", "FileName cannot be NULL.", fWrite, fp);
                            throw new JPISException(-6001,"FileName cannot be NULL."); 
                       }
                       catch( IOException e)
                       {
                            CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT", "Exception while creating the file."+e.getMessage(), fWrite, fp);
                            throw new JPISException(-6001,"Exception while creating the file."+e.getMessage()); 
                       }
                       
                       JPDBInteger Found = new JPDBInteger();
                       JPDBShort DocType = new JPDBShort();
                       JPDBString p8DocUrl = new JPDBString();
                       JPDBInteger p8DocOffSet = new JPDBInteger();
                       JPDBInteger p8DocSize = new JPDBInteger();
                       JPDBInteger returnCode = new JPDBInteger();
                       JPDBShort p8SiteId = new JPDBShort();
                       JPDBShort reserved = new JPDBShort();
                       JPDBString p8Locator = new JPDBString();
                       JPDBString p8Revision = new JPDBString();
                       JPDBShort p8HeaderLength = new JPDBShort();
                       JPDBShort p8PageCount = new JPDBShort();
                       JPDBShort Flags1 = new JPDBShort();
                       JPDBShort Flags2 = new JPDBShort();
		                   
		        try{				
		        		 // Every holder after sPartialTicket is an output filled by the server, so
		        		 // each must be a fresh object.
		        		 Jtsconn.NGOISGetDocument(sCabinetName,IsIndex.m_sVolumeId,RequestedSiteId,IsIndex.m_nDocIndex,sPartialTicket ,Found,DocType,p8DocUrl,p8DocOffSet,p8DocSize,p8Site, p8SiteId,p8Locator,reserved,p8Revision,p8HeaderLength,p8PageCount,Flags1,Flags2,returnCode);
		                if(returnCode.value !=0)
						   {
								nRet = returnCode.value;
								CPISGeneral.ErrorLog_MT(2, nRet, "GetDocPartial_MT/NGOISGetDocument", returnCode.errorMsg, fWrite, fp);
								throw new JPISException(nRet, returnCode.errorMsg);
						    }
                    
                    }
                    catch (JtsException e) 
					{
						nRet = e.getErrorCode();
						CPISGeneral.ErrorLog_MT(5, nRet, "GetDocPartial_MT", e.errorMsg, fWrite, fp);
						throw new JPISException(nRet, e.errorMsg);
				    }
                        
                    // When the server reports the document as found, the site it names replaces
                    // the requested one for the fetch below.
                    if( Found.value == 1)
                        RequestedSiteId = p8SiteId.value;
                        
                    // The range is checked against the body size from the server. For example,
                    // start 900 and length 200 against a 1000-byte document is rejected.
                    if(nStartOffset + nLength > p8DocSize.value )
                      {
                          CPISGeneral.ErrorLog_MT(3, -6001, "GetDocPartial_MT", "Size to be read exceeds the DocSize.", fWrite, fp);
                          throw new JPISException(-6001,"Size to be read exceeds the DocSize."); 
                      }
                   // Skip the header and move to the requested start offset
                   p8DocOffSet.value =   p8DocOffSet.value + p8HeaderLength.value + nStartOffset ;
						try{
                            CPISIOInterface.ISGetDocInFile_MT(IsIndex,RequestedSiteId,DocType.value,p8DocUrl.value,nLength,p8DocOffSet.value,lpszFileName,Flags2.value,Flags1.value,p8Revision.value,RqstrForCallBack,fWrite,fp );
                            return ;
                        }
                        catch( JPISException e)
                        {
                            throw e;
                        }
		}

   
   }
