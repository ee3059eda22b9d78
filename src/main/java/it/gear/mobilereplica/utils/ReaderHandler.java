/*
 * Reads aloud the paragraph around a tapped point of a PDF page and works out smart-zoom figures
 * for it. getParagraphsToRead grows a character range outwards from the tapped word while
 * neighbouring characters keep nearly the tapped character's height. It stores the range bounds in
 * mPrevIndex and mNextIndex and builds up to two bounding rectangles. handleText2Speech speaks
 * that range, and stopTextToSpeech ends the session after the last chunk. handleAutomaticZoom runs
 * the same scan, stopping at sentence ends. All state is static, so only one session exists at a
 * time.
 */
package it.gear.mobilereplica.utils;

import android.content.Context;
import android.graphics.Paint;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;

import it.gear.mobilereplica.activities.dialogs.MobileReplicaDialog;
import it.gear.wki.edicolapro.R;

import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

public class ReaderHandler {

	/**
	 * View-space highlight rectangles as left, top, right, bottom, set by toDIBCoordinates. They
	 * are cleared to null whenever a session stops or finds no text, and mSecondParaRect is set
	 * only when the scan crossed into a second block.
	 */
	public static float[]			mParaRect;
	public static float[]			mSecondParaRect;
	public static boolean			mTextToSpeechActive	= false;

	/**
	 * Character indexes bounding the range on the page. getParagraphsToRead writes them, and
	 * handleText2Speech reads them right afterwards to extract the text.
	 */
	private static int				mPrevIndex;
	private static int				mNextIndex;
	private static String			mText;
	private static TextToSpeech		mTextToSpeech;
	private static Locale			mLocale;

	/**
	 * PDF-space copies of the highlight rectangles, kept so reAdjustAfterZoom can map them again
	 * after the view's scale or scroll changes.
	 */
	private static float[]			mParaRectOrg;
	private static float[]			mSecondParaRectOrg;

	/**
	 * Semi-transparent yellow fill (alpha 64 of 255), rebuilt at the start of each session.
	 */
	public static Paint				mTextToSpeechPaint;

	public interface OnTextToSpeechStoppedListener{
		void OnTextToSpeechStopped();
	}

	
	
	/**
	 * Returns scale, leftover width, paragraph left and rect[3]. For a screen 1080 pixels wide at
	 * density 3, offset = 1080 × (5 / 3) / 100 = 18. A paragraph 300 units wide then gives scale =
	 * 1080 / 318 ≈ 3.40 and leftover width = 1080 − 3.40 × 300 ≈ 61. The margin is 5/density
	 * percent of the width, so denser screens get a smaller margin.
	 */
	public static float[] handleAutomaticZoom(PDFView vPDFView, PDFView.PDFPos pos, Document doc, Context mContext) {
		int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
		// In smart-zoom mode the scan stops at ".\r\n" and leaves the highlight fields untouched.
		// The rectangle is in PDF units, and toDIBCoordinates maps index 3 to the top edge on
		// screen.
		float[] coordinates = getParagraphsToRead(vPDFView, pos, doc, true); // 0:left, 1:top, 2:right, 3:bottom
		float offset = screenWidth * (5.0f / mContext.getResources().getDisplayMetrics().density) / 100; // in Pixels
		float scale = screenWidth / (offset + (coordinates[2] - coordinates[0]));
		Log.i("--zoom--", " -- paragraph left = " + coordinates[0] + " -- paragraph right = " + coordinates[2]);
		Log.i("--zoom--", "--zoom level = " + vPDFView.vGetScale() + " -- paragraph width = " + (coordinates[2] - coordinates[0]));
		// calculate the difference between width of paragraph and width of
		// screen. It is used for calculating the palette coordinates
		float mScaledWidthDiff = (screenWidth - (scale * (coordinates[2] - coordinates[0])));
		Log.i("--Smart Zoom--", "--scale = " + scale + " paragraph width = " + (coordinates[2] - coordinates[0]) + " width screen = " + screenWidth + " offset = "
				+ offset + " mScaledWidthDiff = " + mScaledWidthDiff);

		return new float[] { scale, mScaledWidthDiff, coordinates[0], coordinates[3] };
	}

	/**
	 * 
	 * @param vPDFView
	 * @param lang -- Current language of Page
	 * @param mContext -- Context of the activity
	 * @param listener on TTS stops
	 */
	public static void handleText2Speech(PDFView vPDFView, PDFView.PDFPos pos, Document doc, String lang, final Context mContext, final OnTextToSpeechStoppedListener listener) {

		// The whole setup runs in one try, so an exception from the PDF calls or the engine is
		// only printed and the listener is not called.
		try{

		// Any earlier engine, speaking or still starting, is stopped first; passing null means the
		// previous caller's listener is not notified.
		if(mTextToSpeech != null){
			stopTextToSpeech(null);
		}

		mTextToSpeechPaint = new Paint();
		mTextToSpeechPaint.setARGB(64, 255, 255, 0);
		mTextToSpeechPaint.setStyle(Paint.Style.FILL);

		mTextToSpeechActive = true;
		// This page handle is separate from the one getParagraphsToRead opens, and ObjsStart
		// likewise precedes its Objs queries.
		Page pg = doc.GetPage(pos.pageno);
		pg.ObjsStart();
		getParagraphsToRead(vPDFView, pos, doc, false); // sets mPrevIndex, mNextIndex and mParaRect
		mText = pg.ObjsGetString(mPrevIndex, pg.ObjsAlignWord(mNextIndex, 1) + 1);	// ObjsAlignWord(index, 1) returns ending character index of the tapped word
		pg.Close();
		if(StringUtils.isEmpty(mText)){
			// Nothing to read: no session starts, so no highlight is left behind.
			mParaRect = null;
			mSecondParaRect = null;
			mTextToSpeechActive = false;
			return;
		} else{
			// Hyphenated line breaks are joined before speaking; see checkTextCorrection.
			mText = checkTextCorrection(mText);
		}

		// A language code such as "it" gives new Locale("it"), while null or empty falls back to
		// the device default.
		if(StringUtils.isNotEmpty(lang)){
			mLocale = new Locale(lang);
		} else{
			mLocale = Locale.getDefault();
		}
		// onInit reads mTextToSpeech, mLocale and mText from the static fields rather than from
		// locals, so it uses whatever they hold when it runs.
		mTextToSpeech = new TextToSpeech(mContext, new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if(status == TextToSpeech.SUCCESS){
					mTextToSpeech.setLanguage(mLocale);
					// With a limit of 5 the split yields at most five chunks, and the last one
					// holds the rest of the text unsplit. For example, seven pieces separated by
					// ".\r\n" give four single chunks and a fifth holding the last three. Empty
					// chunks between adjacent separators are kept and passed on to Common.clean.
					final String[] splits = StringUtils.splitByWholeSeparatorPreserveAllTokens(mText, ".\r\n", 5);
					final String[] cleanSplits = Common.clean(splits);
					int currSpeakerStatus = 0;
					// Every chunk is queued with QUEUE_ADD so the chunks play in order. Only the
					// last one carries the id "Done", which the listeners below wait for to end
					// the session.
					for(int i = 0;i < cleanSplits.length;i++){
						// From API 21 the utterance id is passed as an argument; older engines
						// take it in the parameter map.
						if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){

							String utteranceId = "messageID";
							if(i == cleanSplits.length - 1){
								utteranceId = "Done";

							}
							currSpeakerStatus = mTextToSpeech.speak(cleanSplits[i], TextToSpeech.QUEUE_ADD, null, utteranceId);

						} else{
							HashMap<String, String> utteranceParams = new HashMap<String, String>();
							utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "messageID");
							if(i == cleanSplits.length - 1){
								utteranceParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "Done");
							}
							currSpeakerStatus = mTextToSpeech.speak(cleanSplits[i], TextToSpeech.QUEUE_ADD, utteranceParams);
						}
					}
					// Each pass overwrites the status, so only the last speak call's result is
					// checked. TextToSpeech.SUCCESS is 0, so the initial value counts as success
					// when no chunk was queued.
					if(currSpeakerStatus != TextToSpeech.SUCCESS){
						String sorryMsg = mContext.getString(R.string.text_to_speech_error);
						
						MobileReplicaDialog responseDialog = new MobileReplicaDialog(mContext, sorryMsg);
						responseDialog.show();

						stopTextToSpeech(listener);
					}


				} else{
					// Engine initialisation failed, so the session is torn down and the listener
					// is told.
					stopTextToSpeech(listener);
				}
			}

		});
		// From API 15 the progress listener is used, and older engines get the completion
		// listener. Both end the session only on the "Done" utterance, and an error on a chunk
		// triggers nothing here.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1){
			mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
				@Override
				public void onDone(String utteranceId) {

					if(utteranceId.equals("Done")){
						stopTextToSpeech(listener);
					}


				}

				@Override
				public void onError(String utteranceId) {


				}

				@Override
				public void onStart(String utteranceId) {
										
				}
			});
		} else{
			mTextToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
				@Override
				public void onUtteranceCompleted(String utteranceId) {

					if(utteranceId.equals("Done")){
						stopTextToSpeech(listener);
					}

				}
			});
		}
		} catch(Exception e){
			e.printStackTrace();
		}

	}
	/**
	 * Stop text to speech activities and clear the resources.
	 * @param listener
	 */
	public static void stopTextToSpeech(OnTextToSpeechStoppedListener listener) {
		// Acts only while an engine exists, so a second call does nothing and the listener hears
		// only when an engine was actually stopped. The highlight and flag are cleared before the
		// engine is shut down and released.
		try{
		if(mTextToSpeech != null){
			mParaRect = null;
			mSecondParaRect = null;
			mTextToSpeechActive = false;
			mTextToSpeech.stop();
			mTextToSpeech.shutdown();
			mTextToSpeech = null;
			if(null != listener){
				listener.OnTextToSpeechStopped();
			}
		}
		} catch(Exception e){
			e.getMessage();
		}
	}

	public static void reAdjustAfterZoom(PDFView vPDFView, PDFView.PDFPos pos) {
		try{
			// Runs only while speaking, and remaps the stored PDF rectangles with the view's
			// current offset and scale. When mSecondParaRectOrg is null, mSecondParaRect keeps its
			// value.
			if(mTextToSpeech != null && mTextToSpeech.isSpeaking()){
				toDIBCoordinates(vPDFView, pos, mParaRectOrg, mSecondParaRectOrg);
			}

		} catch(Exception e){
			e.getMessage();
		}
	}

	/**
	 * Scans backwards and then forwards from the tapped word, setting mPrevIndex and mNextIndex.
	 * It returns the first block's PDF-space rectangle, the same array that was grown in place.
	 */
	private static float[] getParagraphsToRead(PDFView vPDFView, PDFView.PDFPos pos, Document doc, boolean smartZoom) {
		Page pg = doc.GetPage(pos.pageno);
		pg.ObjsStart();
		int mCharIndex = pg.ObjsGetCharIndex(new float[] { pos.x, pos.y });
		int word = pg.ObjsAlignWord(mCharIndex, -1);
		float[] mCharRect = new float[4];
		float[] mCharRectPlusOne = new float[4];
		float[] mCharRectMinusOne = new float[4];

		mPrevIndex = word;
		mNextIndex = pg.ObjsAlignWord(word, 1);
		pg.ObjsGetCharRect(word, mCharRect);

		// Height of the tapped character; every neighbour's height is compared with this
		// reference.
		float mCurrTappedHeight = mCharRect[3] - mCharRect[1];

		pg.ObjsGetCharRect(mPrevIndex, mCharRectPlusOne);
		pg.ObjsGetCharRect(mPrevIndex - 1, mCharRectMinusOne);
		double mCharHeightDiff = Math.abs((mCharRectMinusOne[3] - mCharRectMinusOne[1]) - mCurrTappedHeight);

		boolean startSecondParagraph=false;
		float[] secondParaRect = null;
		// The scan continues while the neighbour's height is within 0.4 of the reference or
		// between 4 and 5 away from it. With a reference of 10, neighbours of 10.2 (diff 0.2) or
		// 14.5 (diff 4.5) continue, but one of 12 (diff 2) stops.
		while(mCharHeightDiff < 0.4 || (mCharHeightDiff > 4 && mCharHeightDiff < 5)){
			if(mPrevIndex < 0 ){
				break;
			}
			if(smartZoom){
				// In smart-zoom mode the scan halts when the three characters before the range are
				// ".\r\n", so the range stops at a sentence end.
				if(pg.ObjsGetString(mPrevIndex - 3, mPrevIndex).equals(".\r\n")){
					break;
				}
			}

			// The rectangle merged here belongs to the character before the old start, fetched in
			// the previous pass. Before a break it widens the first rectangle; after a break it
			// widens the second.
			mPrevIndex = pg.ObjsAlignWord(mPrevIndex - 1, -1);
			mCharRect =adjustFirstParagraphCoordinates(mCharRectMinusOne, startSecondParagraph,mCharRect);
			secondParaRect = adjustSecondParagraphCoordinates(mCharRectMinusOne,startSecondParagraph,secondParaRect);

			pg.ObjsGetCharRect(mPrevIndex, mCharRectPlusOne);

			
			// At index 0 there is no earlier character, so the last fetched rectangle is reused
			// for the height check.
			if((mPrevIndex) > 0){
				pg.ObjsGetCharRect(mPrevIndex - 1, mCharRectMinusOne);	
			}
			
			// A break is detected when the earlier character ends more than 10 units left of the
			// current start and sits more than 10 units above or below it. For example, right edge
			// 50 against left edge 300 gives -250. From the next pass on, characters go to the
			// second rectangle.
			if(((mCharRectMinusOne[2] - mCharRectPlusOne[0]) <-10) && (Math.abs( mCharRectMinusOne[1] - mCharRectPlusOne[1]) >10 )){
				if(!startSecondParagraph){
					startSecondParagraph = true;
				}
			}
			mCharHeightDiff = Math.abs((mCharRectMinusOne[3] - mCharRectMinusOne[1]) - mCurrTappedHeight);
		}

		// The forward pass mirrors the backward one: the character at the word end is compared
		// with the one after it, bounded by the page's character count.
		pg.ObjsGetCharRect(mNextIndex, mCharRectPlusOne);
		pg.ObjsGetCharRect(mNextIndex + 1, mCharRectMinusOne);
		mCharHeightDiff = Math.abs((mCharRectMinusOne[3] - mCharRectMinusOne[1]) - mCurrTappedHeight);
		boolean nextParagraphFound = false;
		while((mCharHeightDiff < 0.4 || (mCharHeightDiff > 4 && mCharHeightDiff < 5)) && mNextIndex <= (pg.ObjsGetCharCount() - 1)){

			if(smartZoom){
				if(pg.ObjsGetString(mNextIndex, mNextIndex + 3).equals(".\r\n")){
					break;
				}
			}

			mNextIndex = pg.ObjsAlignWord(mNextIndex + 1, 1);
			// nextParagraphFound starts false, so text after the tapped word grows the first
			// rectangle until this pass finds its own break, and the second one after that.
			mCharRect = adjustFirstParagraphCoordinates(mCharRectMinusOne, nextParagraphFound,mCharRect);
			secondParaRect = adjustSecondParagraphCoordinates(mCharRectMinusOne,nextParagraphFound,secondParaRect);

		

			pg.ObjsGetCharRect(mNextIndex, mCharRectPlusOne);
			if((mNextIndex) < pg.ObjsGetCharCount()-1){
				pg.ObjsGetCharRect(mNextIndex + 1, mCharRectMinusOne);
			}
			// Forward break test: the next character starts more than 10 units right of the
			// current end and differs by more than 10 vertically.
			if((mCharRectMinusOne[0] - mCharRectPlusOne[2])>10 && (Math.abs( mCharRectMinusOne[1]- mCharRectPlusOne[1]) >10)){
				if(!nextParagraphFound){
					nextParagraphFound = true;
				}
			}
			mCharHeightDiff = Math.abs((mCharRectMinusOne[3] - mCharRectMinusOne[1]) - mCurrTappedHeight);
		}
		Log.i("--All Tapped String--", "-- " + pg.ObjsGetString(mPrevIndex, pg.ObjsAlignWord(mNextIndex, 1) + 1));
		// Only the speech path records the PDF rectangles and sets the view highlight.
		// mSecondParaRectOrg is reset to null when no second block was found.
		if(! smartZoom){
		mParaRectOrg = new float[] { mCharRect[0], mCharRect[1], mCharRect[2], mCharRect[3] };

			if(secondParaRect!=null){
				mSecondParaRectOrg = new float[] { secondParaRect[0], secondParaRect[1], secondParaRect[2], secondParaRect[3] };
			} else{
				mSecondParaRectOrg = null;
			}
		toDIBCoordinates(vPDFView, pos, mCharRect, secondParaRect);
		}
		pg.Close();
		return mCharRect;
	}

	/**
	 * Converts the paragraph rectangles from PDF to view coordinates.
	 * @param vPDFView -- PDFView object
	 * @param pos -- PDFPosition for PageNumber
	 */
	private static void toDIBCoordinates(PDFView vPDFView, PDFView.PDFPos pos, float[] rect, float[] secondParaRect) {
		// The page's view offset for the current scroll is added to each mapped coordinate. y is
		// flipped, so rect[3] becomes the view top and rect[1] the bottom. When secondParaRect is
		// null, mSecondParaRect is left as it was.
		PDFVPage vpg = vPDFView.vGetPage(pos.pageno);
		int mVx = vpg.GetVX(vPDFView.vGetX());
		int mVy = vpg.GetVY(vPDFView.vGetY());
		mParaRect = new float[4];
		mParaRect[0] = vpg.ToDIBX(rect[0]) + mVx;
		mParaRect[1] = vpg.ToDIBY(rect[3]) + mVy;
		mParaRect[2] = vpg.ToDIBX(rect[2]) + mVx;
		mParaRect[3] = vpg.ToDIBY(rect[1]) + mVy;

		if (secondParaRect!=null) {
			mSecondParaRect = new float[4];
			mSecondParaRect[0] = vpg.ToDIBX(secondParaRect[0]) + mVx;
			mSecondParaRect[1] = vpg.ToDIBY(secondParaRect[3]) + mVy;
			mSecondParaRect[2] = vpg.ToDIBX(secondParaRect[2]) + mVx;
			mSecondParaRect[3] = vpg.ToDIBY(secondParaRect[1]) + mVy;
		}
	}

	/**
	 * Grows rect in place to the union with the character rectangle and returns that same array;
	 * once the second block has started, rect is left unchanged. For example, [100,200,300,212]
	 * with [80,198,90,210] gives [80,198,300,212].
	 */
	private static float[] adjustFirstParagraphCoordinates(float[] mCharRectMinusOne,boolean secondParaStart, float[] rect) {
		float[] newRect = rect;
		if(newRect[0]> mCharRectMinusOne[0] && !secondParaStart){
			newRect[0] = mCharRectMinusOne[0];
		}
		if(newRect[1]> mCharRectMinusOne[1] && !secondParaStart){
			newRect[1] = mCharRectMinusOne[1];
		}
		if(newRect[2]< mCharRectMinusOne[2] && !secondParaStart){
			newRect[2] = mCharRectMinusOne[2];
		}
		if(newRect[3]< mCharRectMinusOne[3] && !secondParaStart){
			newRect[3] = mCharRectMinusOne[3];
		}
		return newRect;
	}

	/**
	 * Same union for the second block, applied only after the break. The array is first created as
	 * a copy of the first contributing character's rectangle, so it stays null until then.
	 */
	private static float[] adjustSecondParagraphCoordinates(float[] mCharRectMinusOne,boolean secondParaStart, float[] rect) {
		float[] newRect = rect;
		if(secondParaStart){
			if(newRect ==null){
				newRect =new float[]{ mCharRectMinusOne[0], mCharRectMinusOne[1], mCharRectMinusOne[2], mCharRectMinusOne[3] };
			}
			if(newRect[0]> mCharRectMinusOne[0]){
				newRect[0] = mCharRectMinusOne[0];
			}
			if(newRect[1]> mCharRectMinusOne[1]){
				newRect[1] = mCharRectMinusOne[1];
			}
			if(newRect[2]< mCharRectMinusOne[2]){
				newRect[2] = mCharRectMinusOne[2];
			}
			if(newRect[3]< mCharRectMinusOne[3]){
				newRect[3] = mCharRectMinusOne[3];
			}
		}

		return newRect;
	}


	/**
	 * Joins words hyphenated across a CRLF line break, so "infor-\r\nmation" becomes
	 * "information". Other line endings are kept as they are.
	 */
	private static String checkTextCorrection(String mText){
		String text = mText;
		if(StringUtils.isNotEmpty(text)){
			text = text.replace("-\r\n", "");
		}
		return text;

	}

}
