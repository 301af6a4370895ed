/*
 * Coordinates one open workbook. It picks a parser for the file type, owns the list of loaded
 * sheets and which one is active, and passes gestures, edits, searches and page rendering to that
 * sheet. initParser must run first, since it creates the parser and the render and parse services.
 * loadSheets then parses and starts both services only on success, and close stops them, closes
 * every sheet and releases the shared archive. Results go back to the ReaderHost as calls and
 * Bundle events, and the parser object is the monitor notified to wake a waiting loading thread.
 */
package com.quaviza.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;

import com.XLSXReader.ReaderHost;
import com.quaviza.common.AppEnvironment;
import com.quaviza.common.AppException;
import com.quaviza.common.ErrorCode;
import com.quaviza.modify.CellModification;
import com.quaviza.modify.CellUpdate;
import com.quaviza.render.ParseService;
import com.quaviza.render.ParseTask;
import com.quaviza.render.RenderRequest;
import com.quaviza.render.RenderService;
import com.quaviza.render.TapEvent;
import com.quaviza.render.TaskType;
import com.quaviza.sheet.view.selection.SelectionHandler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;

public class SheetController {

	ReaderHost mController = null ;
	private RenderService mRenderer = null ;
	private ParseService mWorker = null ;
	/**
	 * File type code: 2 selects the xlsx parser, 1 the xls parser and -1 the default one;
	 * finishParsing treats 1 specially.
	 */
	int mType = -1 ;
	private SelectionHandler mSelection = null ;
	/**
	 * Padding added to sheet coordinates in onSelectionEvent before scaling.
	 */
	private int xOffset = 40 ;
	private int yOffset = 20 ;
	/**
	 * Index into mSheets of the shown sheet; while it is -1, getSheet returns null and the
	 * per-sheet methods do nothing.
	 */
	private int mActiveIndex = -1;
	/**
	 * Holds RowMatcher entries; loadSheets reports EMPTY_DOCUMENT if it is still empty after a
	 * successful parse.
	 */
	ArrayList mSheets = new ArrayList();

	public LoadState mState = LoadState.INIT ;
	SheetParser mParser = null ;
	private boolean isEdit = false ;

	/**
	 * mWait is set by pauseLoading and cleared by stopLoading, which notifies the parser only
	 * while it is set; mStop is set by stopLoading and cleared by pauseLoading.
	 */
	private boolean mWait = false ;
	public boolean mStop = false ;

	private AppEnvironment mEnv = new AppEnvironment() ;

	/**
	 * getScrollPosition hands out this same Point, so callers see later setScrollPosition calls.
	 */
	private Point mCursor = new Point( -1 , -1 );
	/**
	 * queueEdit appends here, while queueCellEdit goes to the renderer instead.
	 */
	private ArrayDeque mCommands = new ArrayDeque() ;
	XlsStatus mXlsStatus = XlsStatus.NONE ;

	/**
	 * Last long-press values, used by onSelectionEvent to map sheet bounds into view coordinates.
	 */
	private float topHeight = 0 ;
	private int x = 0 ;
	private int y = 0 ;
	/**
	 * Starts at 0, so onSelectionEvent before any long press maps every bound to 0.
	 */
	private float scale = 0 ;

	public SheetController( ReaderHost controller )
	{
		mController = controller ;
	}

	public void refresh()
	{
		if ( mController != null )
			mController.refresh() ;
	}


	public void reportStatus( ErrorCode err , String msg )
	{
		mController.reportStatus( err , msg ) ;
	}

	public void reportError( ErrorCode err , String msg , Throwable e )
	{
		mController.reportError( err , msg , e ) ;
	}
	public void log( String msg )
	{
		mController.log( msg ) ;
	}

	public AppEnvironment getContext()
	{
		return mEnv ;
	}

	public int getPaddingX()
	{
		return xOffset ;
	}
	public int getPaddingY()
	{
		return yOffset ;
	}
	public void setScrollPosition( int x , int y )
	{
		mCursor.set( x  , y);
	}
	public Point getScrollPosition()
	{
		return mCursor ;
	}

	public void refreshActiveSheet()
	{
		RowMatcher sheet = getSheet( mActiveIndex ) ;
		if ( sheet != null )
			sheet.clearCache();
	}

	/**
	 * Any other type returns false before the services exist. The services are created here but
	 * started only by loadSheets.
	 */
	public boolean initParser( int type )
	{
		mType = type ;

		if ( mType == 2 )
		{
			mParser = new XlsxParser(  this ) ;
			log( "xlsx");
		} else if ( mType == 1 )
		{
			mParser = new XlsParser(  this ) ;
			log( "xls");
		}  else if ( mType == -1 )
		{
			mParser = new DefaultParser(  this );
		} else {
			return false ;
		}

		mRenderer = new RenderService( mController ) ;
		if ( mController != null )
			mRenderer.setBitmapSize( mController.getWidth() , mController.getHeight() );
		mWorker = new ParseService() ;
		mEnv.setActivity( mController.getActivity() );
		mEnv.setSettings( mController.getSettings() );

		return true ;
	}

	/**
	 * Needs initParser to have returned true, since mParser is used unchecked. The services start
	 * only on SUCCESS; any error leaves them not started.
	 */
	public ErrorCode loadSheets()
	{
		mState  = LoadState.INIT ;
		ErrorCode err = mParser.parse( new LoadCallback( this ) ) ;
		if ( ErrorCode.SUCCESS == err && mSheets.isEmpty() )
		{
			err = ErrorCode.EMPTY_DOCUMENT ;
		}

		if ( ErrorCode.SUCCESS == err )
		{
			mWorker.start() ;
			mRenderer.start() ;
			err = ErrorCode.SUCCESS ;
		}

		return err ;
	}

	public boolean isEditing()
	{
		return isEdit ;
	}

	/**
	 * Builds a pending modification for the active sheet and only queues it in mCommands; nothing
	 * goes to the renderer and isEdit is not changed.
	 */
	public void queueEdit(CellUpdate update )
	{
		CellModification mod = new CellModification( mController ) ;
		mod.sheet =mActiveIndex;
		mod.row = update.row ;
		mod.column = update.column ;
		mod.text = update.text ;
		mod.value = update.value ;
		mod.pending = true ;
		mod.appendModification( null ) ;

		mCommands.offer( mod );
	}

	/**
	 * Returns false with no active sheet. Otherwise it marks the controller as editing until
	 * finishParsing resets it, sends the change to the renderer, and returns true whether or not
	 * the renderer accepted it.
	 */
	public boolean queueCellEdit( int row , int column , String value )
	{
		RowMatcher sheet = getSheet( mActiveIndex ) ;
		if ( sheet == null )
			return false ;

		isEdit = true ;

		CellModification mod = new CellModification( mController ) ;
		mod.sheet =mActiveIndex;
		mod.row = row ;
		mod.column = column ;
		mod.text = value ;
		mod.appendModification( null ) ;


		RenderRequest req = new RenderRequest( sheet  , mod );
		queueAction( req ) ;

		return true;
	}

	public int getSheetCount()
	{
		return mSheets.size() ;
	}

	public String getSheetName( int index )
	{
		RowMatcher sheet = getSheet( index ) ;
		return sheet != null ? sheet.getName() : null ;
	}

	/**
	 * Only the exact value "hidden" counts; any other visibility, including null, gives false, and
	 * so does an invalid index.
	 */
	public boolean isSheetHidden( int index )
	{
		RowMatcher sheet = getSheet( index ) ;
		return sheet != null && "hidden".equals( sheet.getSheet().getVisibility() ) ;
	}

	public void setListener( SelectionHandler sel )
	{
		mSelection = sel ;
	}

	/**
	 * The old sheet's cleanup is queued before mActiveIndex changes, because after the change
	 * getSheet would return the new sheet. newIndex is not range checked, and an invalid one
	 * leaves no active sheet.
	 */
	public void switchSheet( int newIndex )
	{
		if ( mRenderer != null )
			mRenderer.clearAll() ;

		RowMatcher sheet = getSheet( mActiveIndex ) ;
		if ( sheet != null )
		{
			queueCommand( new ParseTask( sheet.getSheet() , TaskType.CLEANUP_SHEET )) ;
		}

		mActiveIndex = newIndex;
		if ( mSelection != null )
		{
			mSelection.resetView() ;
			mSelection.requestRedraw() ;
		}

		mController.postEvent( 229 , null , null) ;
	}

	public int getMaxScrollX( float scale )
	{
		return -1 ;
	}
	public void drawSheet( Canvas canvas, float scale , float scrollX , float scrollY )
	{
		RowMatcher sheet = getSheet( mActiveIndex ) ;
		if ( sheet == null )
			return ;

		sheet.drawSheet(canvas, scale, scrollX, scrollY);
	}
	/**
	 * The host gets the raw view point truncated to ints, while the sheet gets all four values
	 * divided by scale, so x 300 at scale 1.5 becomes 200.
	 */
	public void onTap( float x , float y , int scrollX , int scrollY , float scale )
	{
		mController.onSingleTap( ( int )  x , (int) y );

		RowMatcher sheet = getSheet( mActiveIndex ) ;
		if ( sheet != null )
		{
			// View coordinates are divided by scale into sheet units. The last argument is the
			// touch kind used here: 0 tap, 1 double tap, 2 long press.
			sheet.onPointerMove( x  / scale , y / scale , (float) scrollX / scale  , scrollY / scale ,  0 );
		}
	}

	public void onDown( float x , float y , int scrollX , int scrollY , float scale )
	{
		mController.postEvent( 21 , null , null) ;
	}

	/**
	 * Saves topHeight, scroll and scale for the later onSelectionEvent and removes topHeight from
	 * y before scaling: y 500, topHeight 100 and scale 2 give 200.
	 */
	public void onLongPress( float x , float y , float topHeight , int scrollX , int scrollY , float scale  )
	{
		this.topHeight = topHeight ;
		this.x = scrollX ;
		this.y = scrollY ;
		this.scale = scale ;

		RowMatcher sheet = getSheet( mActiveIndex ) ;
		if ( sheet != null )
		{
			sheet.onPointerMove( x / scale , (y - this.topHeight) / scale , scrollX / scale  , scrollY / scale , 2 );
		}
	}

	public void onDoubleTap( float x , float y , int scrollX , int scrollY , float scale  )
	{
			RowMatcher sheet = getSheet( mActiveIndex ) ;
			if ( sheet != null )
			{
				sheet.onPointerMove( x / scale , y / scale , scrollX / scale  , scrollY / scale , 1 );
			}
	}
	/**
	 * Action 0 updates the selection with e.active and sends action_type 0 only when active; 1
	 * always selects as active and sends action_type 1; 4 updates it as inactive with no action;
	 * other actions are ignored.
	 */
	public void onTapEvent( TapEvent e )
	{

		if ( e.action == 0 )
		{
			mController.updateSelection(  e.text, e.row ,  e.column ,  e.active ,  e.label);

			if ( e.active )
			{
				Bundle bundle = new Bundle() ;
				bundle.putInt( "action_type" , 0 ) ;
				mController.sendAction( bundle );
			}
		} else if ( e.action == 1 )
		{
			mController.updateSelection(  e.text, e.row ,  e.column , true ,  e.label);

			Bundle bundle = new Bundle() ;
			bundle.putInt( "action_type" , 1 ) ;
			mController.sendAction( bundle );
		}else if ( e.action == 4 )
		{
			mController.updateSelection(  e.text, e.row ,  e.column , false ,  e.label);
		}
	}

	/**
	 * Inverse of onLongPress: each bound gets the padding added, is multiplied by the saved scale
	 * and has the saved scroll removed, with topHeight added back vertically. Left 100, padding
	 * 40, scale 2 and scroll 50 give 230. The action_type 2 message is sent whether or not the
	 * prompt is enabled.
	 */
	public void onSelectionEvent( TapEvent e )
	{
		if (mController.isSelectionPromptEnabled()) {
				Bundle bundle = new Bundle();
				bundle.putInt("left", (int) ((e.bounds.left + getPaddingX()) * this.scale - this.x));
				bundle.putInt("top", (int) ((e.bounds.top + getPaddingY()) * this.scale - this.y + this.topHeight));
				bundle.putInt("right", (int) ((e.bounds.right + getPaddingX()) * this.scale - this.x));
				bundle.putInt("bottom", (int) ((e.bounds.bottom + getPaddingY()) * this.scale - this.y + this.topHeight));
				bundle.putBoolean("supportedit", mController.isEditable());
				bundle.putBoolean("onlyCopy", !mController.isEditable());

				bundle.putBoolean("getCopyNeedRequest", false);
				bundle.putString("selectContent", e.text);

				mController.updateSelection(e.text, e.row, e.column, false, e.label);
				mController.postEvent(20, bundle, null);

			}

			Bundle bundle = new Bundle() ;
			bundle.putInt( "action_type" , 2 ) ;
			mController.sendAction( bundle );
	}
	public void finishDrag()
	{
		if ( mSelection != null )
			mSelection.requestRedraw() ;
	}

	public void handleDrag( float x , float y )
	{
		if ( mSelection != null )
			mSelection.scrollDelta( x ,  y ) ;
	}

	public int getTileWidth()
	{
		return mRenderer == null ? 0 : mRenderer.getBitmapWidth() ;
	}
	public int getTileHeight()
	{
		return mRenderer == null ? 0 : mRenderer.getBitmapHeight();
	}

	/**
	 * Clears the editing flag first. For xls only, each sheet not yet PARSEDONE is driven with
	 * SHEET_DATA; an exception from one sheet is printed and the rest still run.
	 */
	public String finishParsing( Bundle env  )
	{
		isEdit = false ;

		if ( mType == 1 && ! mSheets.isEmpty() )
		{
			Iterator it = mSheets.iterator() ;
			while ( it.hasNext() )
			{
				RowMatcher sheet = (RowMatcher) it.next() ;
				try
				{
					if ( sheet.getSheet().getState() != SheetStatus.PARSEDONE )
					{
						sheet.getSheet().onEvent( TaskType.SHEET_DATA );
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return mParser.finish( env );
	}

	/**
	 * Order: cancel each sheet's search, stop and drop both services, close and remove every
	 * sheet, then release the shared archive. The archive is released even when there were no
	 * sheets.
	 */
	public void close()
	{
		mSelection = null ;
		if ( ! mSheets.isEmpty() )
		{
			Iterator it = mSheets.iterator() ;
			while ( it.hasNext() )
			{
				RowMatcher sheet = (RowMatcher) it.next() ;
				sheet.cancelSearch() ;
			}
		}

		if ( mRenderer != null )
		{
			mRenderer.stop() ;
			mRenderer = null ;
		}

		if ( mWorker != null )
		{
			mWorker.stop() ;
			mWorker = null ;
		}

		if ( ! mSheets.isEmpty() )
		{
			Iterator it = mSheets.iterator() ;
			while ( it.hasNext() )
			{
				RowMatcher sheet = (RowMatcher) it.next() ;
				sheet.close() ;
			}

			mSheets.clear() ;
		}
			com.XLSXReader.ArchiveManager.getInstance().release() ;

	}

	public void onZoom( float scale  )
	{
		if ( mSelection != null )
			mSelection.setScale( scale ) ;
	}

	public void reportException(  ErrorCode err  )
	{
		if ( mController != null )
			mController.postEvent( 19 , null , err ) ;
	}

	public int findSheetIndex( int sheetId  )
	{
		if ( mSheets == null || mSheets.isEmpty() )
			return -1 ;

		// Linear search by id returning a list position. With no match the loop ends with index
		// equal to the size, so for 3 sheets index 3 becomes 0.
		Iterator it = mSheets.iterator() ;
		int index = 0 ;
		while ( it.hasNext() )
		{
			RowMatcher sheet = (RowMatcher) it.next() ;
			int id = sheet.getSheetId() ;
			if ( id == sheetId )
				break ;
			index ++ ;
		}

		// Not found: fall back to the first sheet
		index = index < mSheets.size() ? index : 0 ;
		return index ;
	}

	/**
	 * Returns null for an empty list or any index outside 0 to size-1, including the -1 start
	 * value.
	 */
	public RowMatcher getSheet(int index) {
		RowMatcher sheet = null ;
		if ( ! mSheets.isEmpty() && index >= 0 && index < mSheets.size() )
			sheet = (RowMatcher) mSheets.get( index );
		return sheet ;
	}

	/**
	 * Needs the parse service from initParser; after close it is null.
	 */
	public void queueCommand( ParseTask task )
	{
		mWorker.enqueue( task ) ;
	}
	/**
	 * Returns false when there is no renderer, before initParser or after close; otherwise it
	 * returns the renderer's answer.
	 */
	public boolean queueAction( RenderRequest request  )
	{
		boolean bStatus = false ;
		if (mRenderer != null)
			bStatus = mRenderer.enqueue( request ) ;
		return bStatus ;
	}

	public void clearOverlay()
	{
		if (mRenderer != null)
			mRenderer.clearAll() ;
	}
	public void sendMessage( Bundle env )
	{
		if ( mController != null )
			mController.sendMessage( env)  ;
	}

	/**
	 * Here and in endScroll the touch point is ignored, and the host always gets 1.0f.
	 */
	public void beginScroll(float x , float y )
	{
		if ( mController != null )
			mController.onScrollBegin( 1.0f ) ;
	}

	public void endScroll( float x , float y)
	{
		if ( mController != null )
			mController.onScrollEnd( 1.0f ) ;
	}

	public float getViewWidth()
	{
		return mController.getWidth() ;
	}
	public float getViewHeight()
	{
		return mController.getHeight() ;
	}

	public SheetParser getEngine()
	{
		return mParser  ;
	}

	public void showDialog( String msg )
	{
		mController.showDialog( msg ) ;
	}

	/**
	 * Sets the wait flag without taking the parser lock and clears any earlier stop request before
	 * telling the host.
	 */
	public void pauseLoading()
	{
		mWait = true ;
		mStop = false ;
		mController.onLoadingPaused() ;
	}
	/**
	 * Only an xls parser is checked. While the status is XLS_ENCRYPT the result is reported, and a
	 * correct password wakes the waiting parser; a wrong one leaves it waiting.
	 */
	public void submitPassword( String password )
	{
		if ( mParser != null && mParser instanceof XlsParser)
		{
			boolean correct = ( (XlsParser) mParser).checkPassword( password ) ;
			if ( mXlsStatus == XlsStatus.XLS_ENCRYPT )
			{
				if ( correct )
				{
					// Wake the parser thread waiting for the password
					synchronized ( mParser  )
					{
						mParser.notify() ;
					}
				}
				this.notifyPasswordPrompt( correct ) ;
			}
		}
	}

	public void notifyPasswordPrompt( boolean correct   )
	{
		mController.onPasswordResult( correct  ) ;
	}

	/**
	 * Under the parser's lock, marks the stop and wakes the parser only if a pause is pending.
	 * Clearing mWait means a repeated call does not notify again, and mParser must be non-null
	 * here.
	 */
	public void stopLoading()
	{
		synchronized ( mParser  )
		{
			mStop = true ;
			if ( mWait )
			{
				mWait = false ;
				mParser.notify() ;
			}
		}
	}

	public void search( String keyword , SearchCallback callback )
	{
		RowMatcher sheet = getSheet( mActiveIndex ) ;
		if ( sheet != null )
		{
			sheet.search( keyword , callback ) ;
		}
	}

	public void scrollToSelection(  )
	{
		RowMatcher sheet = getSheet( mActiveIndex ) ;
		if ( sheet != null )
		{
			sheet.scrollToSelection() ;
		}
	}

	/**
	 * The remote bundle is sent empty; local carries the page total and finish set to true.
	 */
	public void reportPageCount( int pages )
	{
		Bundle local = new Bundle() ;
		local.putInt( "totalpage" , pages) ;
		local.putBoolean( "finish" , true );
		Bundle remote = new Bundle() ;

		mController.postEvent( 303  , remote , local ) ;
	}

	/**
	 * The idx key puts the page before the sheet, so page 3 of sheet 1 gives "3_1".
	 */
	public void sendPageImage( int sheetIndex , int pageIndex  , boolean flag , Bitmap pic )
	{
		Bundle local = new Bundle() ;
		local.putBoolean( "ret" , flag );
		local.putString( "idx" ,  pageIndex + "_" + sheetIndex  ) ;

		mController.postEvent( 302  , local , pic ) ;

	}

	/**
	 * Page rendering and page info apply to the active sheet only; with none they do nothing.
	 */
	public void renderPage( int pageIndex , int width ,  int height )
	{
		RowMatcher sheet = getSheet( mActiveIndex ) ;
		if ( sheet != null )
		{
			sheet.renderPage( pageIndex ,  width ,  height );
		}
	}

	public void collectPageInfo( Bundle local , Bundle remote )
	{
		RowMatcher sheet = getSheet( mActiveIndex ) ;
		if ( sheet != null )
		{
			sheet.collectPageInfo( local , remote ) ;
		}
	}

}
