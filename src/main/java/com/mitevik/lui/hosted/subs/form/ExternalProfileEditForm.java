package com.mitevik.lui.hosted.subs.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ExStringTokenizer;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.form.SubscriberBaseForm;
import com.mitevik.lui.hosted.model.ExternalProfileValues;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.MultiValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.SingleValueSelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.sysdropin.SysDropIn;

import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionMapping;

public class ExternalProfileEditForm
extends SubscriberBaseForm
implements ContainerAwareForm
{
  public static final String NAME = "externalProfileEditForm";

  public static final String REQUEST_TICKET_PARAM = "externalProfileEditTicket";

  private String mRequestTicket;

  /**
   * The sequence number of the externally edited list.
   */
  private String mSeqNoOfExternallyEditedList;

  /**
   * The owner scope of the container.
   */
  private CacheScope mOwner;

  private TreeSet<UserColumnDefinition> mColumnsWithInputValidationErrors;

  /**
   * The container (list or group) where the externally edited list is situated.
   */
  private String mContainer;

  /**
   * Set to <code>true</code> once the form has been initialized from the request.
   */
  private boolean mMySessionIsValid;

  public static final String FIELD_DEFINITION_PARAM = "fields";

  public static final String LIST_PARAM = "list";

  public static final String SUBSCRIBER_SEQNO_PARAM = "seqNo";

  public static final String TEST_DELIVERY_PARAM = "testDelivery";

  public static final String FIELD_DEF_SEPARATOR = ":";

  public static final char FIELD_LIST_SEPARATOR = ',';

  public static final char LOOKUP_TABLE_SEQNO_SEPARATOR = '.';

  private static final int SHUFFLE_OFFSET = 12;

  public ExternalProfileEditForm()
  {
    super( new ExternalProfileValues( null ));
  }

  public ExternalProfileEditForm( UserColumns aUserColumns, String aSeqNoOfExternallyEditedList )
  {
    super( new ExternalProfileValues( aUserColumns ));
    mSeqNoOfExternallyEditedList = aSeqNoOfExternallyEditedList;
  }

  public String getmRequestTicket()
  {
    return mRequestTicket;
  }

  public void setmRequestTicket( String aRequestTicket )
  {
    mRequestTicket = aRequestTicket;
  }

  public boolean isRequestWithCorrectTicket( HttpServletRequest aRequest )
  {
    String ticket = aRequest.getParameter( REQUEST_TICKET_PARAM );
    return ticket == null || ticket.equals( mRequestTicket );
  }

  public void initFromRequest( HttpServletRequest aRequest, UserColumns aHostedListUserColumns ) throws UnableToDecodeUserColumnsException, NotAllUserColumnsFoundException
  {
    UserColumns externalUserColumns = decodeUserColumns( aRequest, aHostedListUserColumns );

    String seqNoOfList = aRequest.getParameter( LIST_PARAM );
    String subscriberSeqNoString = aRequest.getParameter( SUBSCRIBER_SEQNO_PARAM );

    long subscriberSeqNo = -1;
    if( subscriberSeqNoString != null )
    {
      subscriberSeqNo = Long.parseLong( subscriberSeqNoString );
    }

    if( !Util.areObjectsEqual( seqNoOfList, mSeqNoOfExternallyEditedList ) || subscriberSeqNo != getmSubscriberSeqNo() ||
        !externalUserColumns.equals( mSubscriberValues.getmUserColumns() ))
    {
      ((ExternalProfileValues)mSubscriberValues).setmUserColumns( externalUserColumns );
      mSeqNoOfExternallyEditedList = seqNoOfList;
      setmSubscriberSeqNo( subscriberSeqNo );
      buildDependantSelectionListsTree( true );
    }

    mMySessionIsValid = true;
  }

  @Override
  public boolean ismSessionWasInvalid()
  {
    return !mMySessionIsValid;
  }

  @Override
  public Object[] getCalculatedSubscriberValues() throws InternalServerException
  {
    return ((ExternalProfileValues)mSubscriberValues).getmValues();
  }

  @Override
  public void reset( ActionMapping mapping, HttpServletRequest request )
  {
    if( ismSessionWasInvalid() )
    {
      return;
    }

    for( int i = 0; i < mSubscriberValues.getSizeOfAll(); i++ )
    {
      UserColumnDefinition nextUc = mSubscriberValues.getUserColumn( i );

      if( nextUc.getmType().isBoolean() )
      {
        // need to set value because otherwise no action will be taken for boolean if false is checked
        mSubscriberValues.setValue( i, "F" );
      }
      else if( nextUc.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST )
      {
        String doNoReset = request.getParameter( "doNoReset" + i );
        if( !"true".equals( doNoReset ))
        {
          mSubscriberValues.setValue( i, null );
        }
      }
    }
  }

  @Override
  public String getmContainer()
  {
    return mContainer;
  }

  @Override
  public void setmContainer( String aContainerListName )
  {
    mContainer = aContainerListName;
  }

  @Override
  public String getmOwner()
  {
    return CacheScope.encodeCacheScope( mOwner );
  }

  @Override
  public void setmOwner( String aOwner )
  {
    mOwner = CacheScope.decodeCacheScope( aOwner );
  }

  @Override
  public CacheScope getmOwnerScope()
  {
    return mOwner;
  }

  public String getmSeqNoOfExternallyEditedList()
  {
    return mSeqNoOfExternallyEditedList;
  }

  @Override
  public boolean isStructureChanged( HostedObjectBase aList, boolean aInternalList )
  {
    UserColumns updatedUc = HostedUtil.joinUserColumns( aList );
    for( int i = 0; i < mSubscriberValues.getSizeOfAll(); i++ )
    {
      UserColumnDefinition ucBeforeRefresh = mSubscriberValues.getUserColumn( i );
      UserColumnDefinition updatedUcDef = updatedUc.getByName( ucBeforeRefresh.getmName() );

      if( updatedUcDef == null ||
          updatedUcDef.getmInputType() == UserColumnInputType.HIDDEN ||
          updatedUcDef.getmInputType() == UserColumnInputType.READ_ONLY ||
          !updatedUcDef.equalsIgnoreAttributes( ucBeforeRefresh,
              UserColumnDefinition.Attribute.DESCRIPTION,
              UserColumnDefinition.Attribute.DISPLAY_NAME,
              UserColumnDefinition.Attribute.INPUT_TYPE,
              UserColumnDefinition.Attribute.DERIVATION_RULE ))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Checks whether the reference to the profile editing externally drop-in page is built correctly.
   *
   * @param aFieldList the list of fields provided as the parameter to the drop-in
   * @param aList the list to be edited
   * @param aEditProfileExernallyElementName the name of the drop-in page to generate the correct form scope name
   *
   * @exception DropInElementCache.DropInErrorsException the validation is failed
   */
  public static void validateEditProfileExternallyDropInForFieldList( String aFieldList, HostedObjectBase aList, String aEditProfileExernallyElementName ) throws DropInElementCache.DropInErrorsException
  {
    TreeSet<String> fieldsSet = new TreeSet<String>();
    Vector<String> repeatingFields = new Vector<String>();

    if( aFieldList != null )
    {
      ExStringTokenizer tokenizer = new ExStringTokenizer( aFieldList, String.valueOf( FIELD_LIST_SEPARATOR ));
      while( tokenizer.hasMoreTokens() )
      {
        String nextField = tokenizer.nextToken().trim();
        if( nextField.isEmpty() )
        {
          throw new DropInElementCache.DropInErrorsException( aEditProfileExernallyElementName, DropInElementCache.DropInError.SYNTAX_ERROR, aEditProfileExernallyElementName );
        }

        if( !fieldsSet.add( nextField ))
        {
          repeatingFields.add( nextField );
        }
      }
    }

    if( fieldsSet.isEmpty() )
    {
      // an empty field list is not allowed
      throw new DropInElementCache.DropInErrorsException( aEditProfileExernallyElementName, DropInElementCache.DropInError.MISSING_REQUIRED_ATTRIBUTES, SysDropIn.PROFILE_EDIT_PAGE_URL.mName );
    }

    UserColumns hostedListUserColumns = HostedUtil.joinUserColumns( aList );

    Vector<String> notSupportedUserColumns = new Vector<String>();
    for( String nextField : fieldsSet )
    {
      UserColumnDefinition uc = hostedListUserColumns.getByName( nextField );
      if( uc == null ||
          uc.getmInputType() == UserColumnInputType.HIDDEN ||
          uc.getmInputType() == UserColumnInputType.READ_ONLY ||
          hostedListUserColumns.indexOfAll( uc ) == 0 )
      {
        notSupportedUserColumns.add( nextField );
      }
    }

    if( !notSupportedUserColumns.isEmpty() )
    {
      throw new DropInElementCache.DropInErrorsException( aEditProfileExernallyElementName, DropInElementCache.DropInError.UNKNOWN_OR_UNSUPPORTED_USER_COLUMN, SysDropIn.PROFILE_EDIT_PAGE_URL.mName + " " + getFieldListWithErrorHighlighted( aFieldList, notSupportedUserColumns ));
    }

    if( !repeatingFields.isEmpty() )
    {
      throw new DropInElementCache.DropInErrorsException( aEditProfileExernallyElementName, DropInElementCache.DropInError.REPEATING_COLUMN_REFERENCES, SysDropIn.PROFILE_EDIT_PAGE_URL.mName + " " + getFieldListWithErrorHighlighted( aFieldList, repeatingFields ));
    }
  }

  /**
   * Builds the collection of user columns for editing by the drop-in with the specified list of field names.
   *
   * @param aFieldList the list of field names that will be edited by the drop-in
   * @param aList the list to be edited
   *
   * @return the collection of columns that will be editable by the drop-in
   */
  public static UserColumns getUserColumnsFromFieldList( String aFieldList, HostedObjectBase aList )
  {
    TreeSet<String> fieldsSet = new TreeSet<String>();
    if( aFieldList != null )
    {
      ExStringTokenizer tokenizer = new ExStringTokenizer( aFieldList, String.valueOf( FIELD_LIST_SEPARATOR ));
      while( tokenizer.hasMoreTokens() )
      {
        fieldsSet.add( tokenizer.nextToken().trim());
      }
    }

    UserColumns externalUserColumns = null;
    if( !fieldsSet.isEmpty() )
    {
      UserColumns realUserColumns = HostedUtil.joinUserColumns( aList );

      externalUserColumns = new UserColumns();
      for( String nextField : fieldsSet )
      {
        UserColumnDefinition fieldUc = realUserColumns.getByName( nextField );
        if( fieldUc != null &&
            fieldUc.getmInputType() != UserColumnInputType.HIDDEN &&
            fieldUc.getmInputType() != UserColumnInputType.READ_ONLY &&
            realUserColumns.indexOfAll( fieldUc ) != 0 )
        {
          externalUserColumns.addElementForEdit( fieldUc );
          externalUserColumns.applyEditBuffer();
        }
      }
    }
    return externalUserColumns;
  }

  /**
   * Highlights the field list with extra tags to display the errors correctly.
   *
   * @param aFieldList the list of fields to be highlighted
   * @param aErrorsFieldsNotSeparated the errors fields list that is not separated with comma and space symbols
   *
   * @return the field list with added extra tags to display the errors correctly
   */
  public static String getFieldListWithErrorHighlighted( String aFieldList, Vector<String> aErrorsFieldsNotSeparated )
  {
    StringBuilder result = new StringBuilder();
    int lastSeparatorIndex = 0;
    while( lastSeparatorIndex < aFieldList.length() )
    {
      int firstComma = aFieldList.indexOf( String.valueOf( FIELD_LIST_SEPARATOR ), lastSeparatorIndex );
      int firstSpace = aFieldList.indexOf( ' ', lastSeparatorIndex );

      // if either comma or space isn't found, the end of the list is used as the next separator
      int lastUsedSymbol = Math.min( firstComma > -1? firstComma: aFieldList.length(), firstSpace > -1? firstSpace: aFieldList.length());

      String field = aFieldList.substring( lastSeparatorIndex, lastUsedSymbol );
      if( aErrorsFieldsNotSeparated.contains( field ))
      {
        // field with marker
        result.append( "<span class=\"textmarker\">" ).append( Util.encodeHTMLString( field )).append( "</span>" );
      }
      else
      {
        result.append( field );
      }

      if( lastUsedSymbol < aFieldList.length() )
      {
        // not last field - adding the separator as between fields
        result.append( aFieldList, lastUsedSymbol, lastUsedSymbol + 1 );
      }

      lastSeparatorIndex = lastUsedSymbol + 1;
    }

    return result.toString();
  }

  public static String encodeUserColumns( UserColumns aUserColumns )
  {
    StringBuilder fieldDefs = new StringBuilder();
    for( int i = 0; i < aUserColumns.sizeOfAll(); i++ )
    {
      if( i > 0 )
      {
        fieldDefs.append( FIELD_DEF_SEPARATOR );
      }

      UserColumnDefinition uc = aUserColumns.getFromAll( i );
      // The first character of the field definition always corresponds to the
      // field type.
      fieldDefs.append( UserColumnDataType.getIndexForType( uc.getmType() ));

      fieldDefs.append( uc.getmName() );
      if( uc.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST ||
          uc.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST )
      {
        if( uc.getmSelectionListSource().getmSelectionListSeqNo() != null )
        {
          fieldDefs.append( LOOKUP_TABLE_SEQNO_SEPARATOR ).append( uc.getmSelectionListSource().getmSelectionListSeqNo() );
        }
      }
    }

    return fieldDefs.toString();
  }

  /**
   * Shuffles the characters in specified string adding some number to the character code.
   *
   * @param aString the string with characters to be shuffled
   *
   * @return the string with shuffled characters
   */
  public static String shuffleCharacters( String aString )
  {
    StringBuilder result = new StringBuilder();
    for( char i : aString.toCharArray() )
    {
      result.append( (char)( i + SHUFFLE_OFFSET ));
    }
    return result.toString();
  }

  public static String unShuffleCharacters( String aString ) throws UnableToDecodeUserColumnsException
  {
    if( aString == null )
    {
      throw new UnableToDecodeUserColumnsException();
    }

    StringBuilder result = new StringBuilder();
    for( char i : aString.toCharArray() )
    {
      result.append( (char)( i - SHUFFLE_OFFSET ));
    }
    return result.toString();
  }

  /**
   * Returns {@link UserColumns} containing the data from encoded custom UC list to edit.
   *
   * @param aRequest the request object containing the form data for decoding to user columns
   * @param aHostedListUserColumns the collection of original user columns from hosted list
   *
   * @return the collection of decoded user columns
   */
  public static UserColumns decodeUserColumns( HttpServletRequest aRequest, UserColumns aHostedListUserColumns ) throws UnableToDecodeUserColumnsException, NotAllUserColumnsFoundException
  {
    String fieldDefs = aRequest.getParameter( FIELD_DEFINITION_PARAM );

    return decodeUserColumns( unShuffleCharacters( fieldDefs ), aHostedListUserColumns );
  }

  /**
   * Returns {@link UserColumns} containing the data from encoded custom UC list to edit.
   *
   * @param aUserColumnFields String containing the user columns information in encoded special way
   * @param aHostedListUserColumns the collection of original user columns from hosted list
   *
   * @return the collection of decoded user columns
   */
  public static UserColumns decodeUserColumns( String aUserColumnFields, UserColumns aHostedListUserColumns ) throws UnableToDecodeUserColumnsException, NotAllUserColumnsFoundException
  {
    try
    {
      String[] fields = aUserColumnFields.split( FIELD_DEF_SEPARATOR );

      Hashtable<String, UserColumnDefinition> formUcList = new Hashtable<String, UserColumnDefinition>();
      for( String field : fields )
      {
        // The first digit of the field always corresponds to the field type.
        UserColumnDataType columnType = UserColumnDataType.getTypeFromIndex( Integer.parseInt( field.substring( 0, 1 )));
        String columnName;
        int ucLookupTableSeqNo;
        SelectionListSource selectionListSource = null;
        if( columnType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST ||
            columnType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST )
        {
          ucLookupTableSeqNo = field.indexOf( LOOKUP_TABLE_SEQNO_SEPARATOR, 1 );
          columnName = field.substring( 1, ucLookupTableSeqNo );
          selectionListSource = columnType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST? new SingleValueSelectionListSource(): new MultiValueSelectionListSource();
          selectionListSource.setmSelectionListSeqNo( field.substring( ucLookupTableSeqNo + 1 ));
        }
        else
        {
          // get the substring without first character (encoded field type)
          columnName = field.substring( 1 );
        }

        UserColumnDefinition uc = new UserColumnDefinition( columnName, "", columnType, UserColumnInputType.HIDDEN );
        if( selectionListSource != null )
        {
          uc.setmSelectionListSource( selectionListSource );
        }
        formUcList.put( columnName, uc );
      }

      UserColumns realUcList = new UserColumns();
      for( int i = 1; i < aHostedListUserColumns.sizeOfAll(); i++ ) // user columns (0 = subscriber address)
      {
        UserColumnDefinition nextUc = aHostedListUserColumns.getFromAll( i );
        UserColumnDefinition formUc = formUcList.get( nextUc.getmName() );
        if( formUc != null &&
            nextUc.getmInputType() != UserColumnInputType.HIDDEN &&
            !nextUc.isDerivedColumn() &&
            nextUc.equalsIgnoreAttributes( formUc,
                UserColumnDefinition.Attribute.DISPLAY_NAME,
                UserColumnDefinition.Attribute.INPUT_VALIDATION,
                UserColumnDefinition.Attribute.DESCRIPTION,
                UserColumnDefinition.Attribute.DEFAULT_STYLE_ATTRIBUTES,
                UserColumnDefinition.Attribute.SELECTION_LIST,
                UserColumnDefinition.Attribute.INPUT_TYPE,
                UserColumnDefinition.Attribute.DERIVATION_RULE,
                UserColumnDefinition.Attribute.PREDEFINED_TYPE ))
        {
          realUcList.addElementForEdit( nextUc );
          realUcList.applyEditBuffer();
        }
      }

      if( realUcList.sizeOfAll() < fields.length )
      {
        throw new NotAllUserColumnsFoundException();
      }

      return realUcList;
    }
    catch( NumberFormatException e )
    {
      throw new UnableToDecodeUserColumnsException();
    }
  }

  public static class UnableToDecodeUserColumnsException
  extends Exception
  {
  }

  public static class NotAllUserColumnsFoundException
  extends Exception
  {
  }
}
