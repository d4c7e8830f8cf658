/*
 * Builds one list row per paper entry, showing its text fields, rating, flag, coloured tags,
 * label, citekey and optional altmetric badge, plus a file icon whose click action depends on the
 * entry. That icon can open a note dialog, open or share a local PDF, start a PDF download, show
 * an attachment popup, or close a search when the row is the search-completed entry. Each download
 * task subclass remembers its row index and sends progress and success back to
 * pdfDownloadProgressUpdate and pdfDownloadSuccess. Those two methods change the PaperData and
 * redraw the list, and getView then rebuilds each row from those flags. Settings come from the
 * parent fragment's listener and its shared preferences on each call, so a changed setting shows
 * on the next redraw.
 */
package net.minolin.aziz.ui.fragments.adapters;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import net.minolin.aziz.R;
import net.minolin.aziz.cloud.CloudManager;
import net.minolin.aziz.cloud.dropbox.DropboxPdfDownloaderV2;
import net.minolin.aziz.cloud.googledrive.GoogleDrivePdfDownloader;
import net.minolin.aziz.cloud.onedrive.OneDrivePdfDownloader;
import net.minolin.aziz.cloud.owncloud.OwnCloudPdfDownloader;
import net.minolin.aziz.ui.dialogs.NoteReaderDialog;
import net.minolin.aziz.ui.fragments.ExtendedFragment;
import net.minolin.aziz.ui.fragments.PapersFragment;
import net.minolin.aziz.ui.fragments.data.PaperData;
import net.minolin.aziz.util.net.HTTPPdfDownloader;
import net.minolin.util.Util;
import net.minolin.util.event.listeners.OnSwipeTouchListener;
import net.minolin.util.net.Connectivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Array adapter over PaperData. Each row is rebuilt entirely from the entry's fields, so any
 * visible state must be stored on the PaperData and not on the view.
 */
@SuppressWarnings("deprecation")
public class PapersList extends ArrayAdapter<PaperData>{
	/**
	 * Activity used to inflate rows, resolve resources and colours, and start viewer, share and
	 * browser intents.
	 */
	private final Activity context;
	/**
	 * Passed unchanged to every cloud download task.
	 */
	String dbPath;
	/**
	 * List that getView and the download callbacks index by row position. update() replaces it.
	 */
	public ArrayList<PaperData> papers;
	/**
	 * Handed to each AttachmentList popup built for an entry's attachments.
	 */
	public CloudManager cloudManager;
	/**
	 * Fragment that supplies the settings listener, alerts, logging, the card flip animation and
	 * search state.
	 */
	public PapersFragment parent;

	/**
	 * Dropbox download that keeps its row index, so progress and completion update the right
	 * entry.
	 */
	private class DropboxDownloadTask extends DropboxPdfDownloaderV2 {

		int position;

		public DropboxDownloadTask(ExtendedFragment parent, Context context, ProgressBar pb, ImageView img, String dbPath, int position) {
			super(parent, context, pb, img, dbPath);
			this.position = position;
		}


		/**
		 * Sends the first progress value together with the stored row index, in the order
		 * pdfDownloadProgressUpdate reads them.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			pdfDownloadProgressUpdate(values[0], position);
		}

		/**
		 * The base class finishes its own work first; the entry is then marked downloaded and the
		 * list redrawn.
		 */
		@Override
		protected void onSuccess() {
			super.onSuccess();
			pdfDownloadSuccess(position);
		}

	}


	/**
	 * Google Drive download. Its row index is stored through the base class's setPosition and read
	 * back as the inherited position field.
	 */
	private class GoogleDriveDownloadTask extends GoogleDrivePdfDownloader {

		public GoogleDriveDownloadTask(ExtendedFragment parent, Context context, ProgressBar pb, ImageView img, String dbPath, int pos) {
			super(parent, context, pb, img, dbPath);
			setPosition(pos);
			parent.print("Position: " + pos);
		}


		@Override
		protected void onProgressUpdate(Integer... values) {
			pdfDownloadProgressUpdate(values[0], position);
		}

		/**
		 * Logs, lets the base class finish, then marks the entry downloaded by its inherited
		 * position.
		 */
		@Override
		protected void onSuccess() {
			PapersList.this.parent.print("GDriveDownload: onSuccess");
			super.onSuccess();
			pdfDownloadSuccess(position);
		}

	}

	/**
	 * OneDrive download that keeps its row index for the progress and success callbacks.
	 */
	private class OneDriveDownloadTask extends OneDrivePdfDownloader {
		int position;

		public OneDriveDownloadTask(ExtendedFragment parent, Context context, ProgressBar pb, ImageView img, String dbPath, int position) {
			super(parent, context, pb, img, dbPath);
			this.position = position;
		}


		@Override
		protected void onProgressUpdate(Integer... values) {
			pdfDownloadProgressUpdate(values[0], position);
		}


		@Override
		protected void onSuccess() {
			super.onSuccess();
			pdfDownloadSuccess(position);
		}

	}

	/**
	 * ownCloud download that keeps its row index for the progress and success callbacks.
	 */
	private class OwnCloudDownloadTask extends OwnCloudPdfDownloader {
		int position;

		public OwnCloudDownloadTask(ExtendedFragment parent, Context context, ProgressBar pb, ImageView img, String dbPath, int position) {
			super(parent, context, pb, img, dbPath);
			this.position = position;
		}


		@Override
		protected void onProgressUpdate(Integer... values) {
			pdfDownloadProgressUpdate(values[0], position);
		}


		@Override
		protected void onSuccess() {
			super.onSuccess();
			pdfDownloadSuccess(position);
		}

	}

	/**
	 * Plain HTTP download, used when sync was skipped. It keeps its row index for the callbacks.
	 */
	private class InternetDownloadTask extends HTTPPdfDownloader {
		int position;

		public InternetDownloadTask(Context context, ExtendedFragment parent, ProgressBar pb, ImageView img, int position) {
			super(context, parent, pb, img);
			this.position = position;
		}


		@Override
		protected void onProgressUpdate(Integer... values) {
			pdfDownloadProgressUpdate(values[0], position);
		}


		@Override
		protected void onSuccess() {
			super.onSuccess();			
			pdfDownloadSuccess(position);
		}

	}

	/**
	 * Fetches an altmetric badge bitmap off the main thread. It stores the resulting drawable on
	 * the entry, so later redraws reuse it instead of downloading it again.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		ImageView bmImage;
		PaperData paperData;
		ArrayList<PaperData> papers;

		public DownloadImageTask(ImageView bmImage, ArrayList<PaperData> papers, int position) {
			this.bmImage = bmImage;
			this.papers = papers;
			paperData = papers.get(position);
		}

		/**
		 * Any failure, including a malformed URL or a network error, is logged and gives a null
		 * bitmap. BitmapFactory also returns null for data it cannot decode.
		 */
		protected Bitmap doInBackground(String... urls) {
			String urldisplay = urls[0];
			Bitmap mIcon11 = null;
			try {
				InputStream in = new URL(urldisplay).openStream();
				mIcon11 = BitmapFactory.decodeStream(in);
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
			return mIcon11;
		}

		/**
		 * Runs on the main thread. A null bitmap clears the image. The drawable read back from the
		 * view is cached on the entry, and update() redraws so other rows see the cache.
		 */
		protected void onPostExecute(Bitmap result) {
			this.bmImage.setImageBitmap(result);
			paperData.altmetric_image = this.bmImage.getDrawable();
			update(papers);
		}
	}

	/**
	 * The same list is given to the ArrayAdapter base and kept in papers. This lets getItem and
	 * papers reach the same PaperData objects until update() swaps the list.
	 */
	@SuppressWarnings("unchecked")
	public PapersList(Activity context, ArrayList<PaperData> papers, PapersFragment parent, CloudManager cloudManager) {
		super(context, R.layout.fragment_papers_list_items, papers);
		this.context = context;
		this.papers = papers;

		this.cloudManager = cloudManager;
		this.parent = parent;
	}

	/**
	 * Inflates a fresh row on every call and ignores the recycled view argument. Because of this,
	 * defaults come from the layout and only visible states need setting. With an empty list the
	 * bare inflated row is returned.
	 */
	public View getView(final int position, View view, ViewGroup parent) {

		LayoutInflater inflater = context.getLayoutInflater();
		View rowView= inflater.inflate(R.layout.fragment_papers_list_items, null, true);

		if(papers.size() > 0){	        

			final TextView txtTitle = (TextView) rowView.findViewById(R.id.paperTitle);
			final TextView txtAuthor = (TextView) rowView.findViewById(R.id.paperAuthors);
			final TextView txtJournal = (TextView) rowView.findViewById(R.id.paperJournal);
			final TextView txtYear = (TextView) rowView.findViewById(R.id.paperYear);		
			final ImageView pdfImageView = (ImageView) rowView.findViewById(R.id.pdfOn);

			// Display switches are read on every call, so toggling one takes effect on the next
			// redraw.
			final boolean showLabel = this.parent.getListener().isShowLabelChecked();
			final boolean showCitation = this.parent.getListener().isCitationChecked();
			final boolean showAltmetric = this.parent.getListener().isShowAltmetricChecked();

			ImageView imageLabel = (ImageView) rowView.findViewById(R.id.paperLabel); 
			ImageView ratingImg = (ImageView) rowView.findViewById(R.id.ratingImg); 
			ImageView flagImg = (ImageView) rowView.findViewById(R.id.flagImg); 
			TextView ratingLbl = (TextView) rowView.findViewById(R.id.ratingLbl);

			// The rating is shown only when it is non-zero and labels are enabled. For example, a
			// rating of 3 shows the icon and the text "3".
			if(papers.get(position).rating != 0 && showLabel){
				ratingImg.setVisibility(View.VISIBLE);
				ratingLbl.setVisibility(View.VISIBLE);
				ratingLbl.setText(Integer.toString(papers.get(position).rating));
			}else{
				ratingImg.setVisibility(View.INVISIBLE);
				ratingLbl.setVisibility(View.INVISIBLE);
			}

			// There is no else branch. A freshly inflated row already has the layout's default
			// visibility for the flag image.
			if(papers.get(position).flag && showLabel){
				flagImg.setVisibility(View.VISIBLE);
			}

			// Each tag is matched by "name" against the colour entries, and the first match's
			// "color" tints the next free slot among nine. For example, tags ["a","b"] with a
			// colour entry only for "b" put "b" in slot one. Tags with no match use no slot. A bad
			// colour string or a tenth matched tag throws, is logged, and skips only that tag.
			if(papers.get(position).tags != null) {

				ArrayList<ImageView> tagImages = new ArrayList<ImageView>();
				tagImages.add((ImageView) rowView.findViewById(R.id.img_tag));
				tagImages.add((ImageView) rowView.findViewById(R.id.img_tag2));
				tagImages.add((ImageView) rowView.findViewById(R.id.img_tag3));
				tagImages.add((ImageView) rowView.findViewById(R.id.img_tag4));
				tagImages.add((ImageView) rowView.findViewById(R.id.img_tag5));
				tagImages.add((ImageView) rowView.findViewById(R.id.img_tag6));
				tagImages.add((ImageView) rowView.findViewById(R.id.img_tag7));
				tagImages.add((ImageView) rowView.findViewById(R.id.img_tag8));
				tagImages.add((ImageView) rowView.findViewById(R.id.img_tag9));

				JSONArray tagColors = this.parent.getListener().getTagColors();
				int curColor;
				int count = 0;
				for (int j = 0; j < papers.get(position).tags.size(); j++) {
					try {
						for (int i = 0; i < tagColors.length(); i++) {	
							if (((JSONObject) tagColors.get(i)).getString("name").equals(papers.get(position).tags.get(j))) {
								curColor = Color.parseColor(((JSONObject) tagColors.get(i)).getString("color"));
								tagImages.get(count).setVisibility(View.VISIBLE); 
								tagImages.get(count).setColorFilter(curColor, PorterDuff.Mode.SRC_ATOP);
								count += 1;
								break;
							}
						}
					} catch (Exception e) {
						Log.v("PapersList", "Problem: " + e.toString());
					}
				}
			}

			// Label codes 1 to 7 map to colours. Code 0, unknown codes, or labels being hidden all
			// leave white.
			int labelRes = ContextCompat.getColor(context, R.color.white);
			if(showLabel){
				switch(papers.get(position).label){
				case 0:
					labelRes = ContextCompat.getColor(context, R.color.white);
					break;
				case 1:
					labelRes = ContextCompat.getColor(context, R.color.papers_red);
					break;
				case 2:
					labelRes = ContextCompat.getColor(context, R.color.papers_orange);
					break;
				case 3:
					labelRes = ContextCompat.getColor(context, R.color.papers_yellow);
					break;
				case 4:
					labelRes = ContextCompat.getColor(context, R.color.papers_green);
					break;
				case 5:
					labelRes = ContextCompat.getColor(context, R.color.papers_blue);
					break;
				case 6:
					labelRes = ContextCompat.getColor(context, R.color.papers_pink);
					break;
				case 7:
					labelRes = ContextCompat.getColor(context, R.color.papers_grey);
					break;
				default:
					labelRes = ContextCompat.getColor(context, R.color.white);
				break;
				}
			}

			// White stands for no label, so the bookmark icon is hidden. Any other colour shows
			// the icon tinted with that colour.
			if(labelRes == ContextCompat.getColor(context, R.color.white)){
				imageLabel.setVisibility(View.INVISIBLE);
			}else{
				imageLabel.setVisibility(View.VISIBLE);
				imageLabel.setImageResource(R.drawable.bookmarks_white);
				imageLabel.setColorFilter(labelRes, PorterDuff.Mode.SRC_ATOP);
			}

			// The citekey button and label are filled only when citations are enabled.
			if(showCitation){
				final String citekey = papers.get(position).citekey;
				final ImageView imageCitekey = (ImageView) rowView.findViewById(R.id.button_citekey);
				final PapersFragment pf=this.parent;

				// Tints the button while it is pressed and restores the colour on release.
				// Returning false lets the click listener below still receive the click.
				imageCitekey.setOnTouchListener((v, event) -> {

                    ImageView iv = (ImageView) v;

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            iv.setColorFilter(ContextCompat.getColor(pf.getActivity(), R.color.light_grey));
                            break;

                        case MotionEvent.ACTION_UP: // Set the color back
                            iv.setColorFilter(ContextCompat.getColor(pf.getActivity(), R.color.colorPrimary));
                            break;
                    }
                    return false;
                });

				// Copies the citekey wrapped in braces, for example "{smith2010}", and confirms
				// with an alert.
				imageCitekey.setOnClickListener(v -> {
                    pf.alert("Citekey {" + citekey+ "} copied to clipboard");
                    ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("simple text",
                            "{" + citekey + "}");
                    clipboard.setPrimaryClip(clip);
                });

				TextView lblCitekey = (TextView) rowView.findViewById(R.id.label_citekey);
				lblCitekey.setText(String.format(this.parent.getString(R.string.citekey_string), citekey));
				// Measures the year text without constraints and uses its width as left padding,
				// so the citekey starts that far to the right.
				int computedTextWidth;
				{
					txtYear.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
					computedTextWidth = txtYear.getMeasuredWidth();	
				}

				lblCitekey.setPadding(computedTextWidth, 0, 0, 0);

			}		

			// Final copies for the listeners below, which run after getView returns.
			final int pos=position;
			final View view2 = rowView;


			// The icon starts enabled with the generic document image in the primary colour. The
			// branches below change only what differs.
			pdfImageView.setEnabled(true);
			pdfImageView.setClickable(true);
			int fileRes = R.drawable.document100;
			int fileColor = R.color.colorPrimary;
			if(papers.get(position).tags != null && papers.get(position).tags.size() > 0) {
				Log.wtf("PaperList", "tags: " + papers.get(position).tags.get(0));
			}
			// For standalone files, a note opens its content in a dialog. An attachment opens or
			// downloads its PDF, and its icon shows whether the file is downloaded, ready to
			// download, or busy.
			if(papers.get(position).isStandAloneFile){
				switch(papers.get(position).type){
				case "note":
					fileRes = R.drawable.postits100;
					pdfImageView.setOnClickListener(v -> new NoteReaderDialog(context, this.parent, papers.get(position).noteContent));
                    break;
				case "attachment":

					pdfImageView.setOnClickListener(v -> openPdf(view2, pos));
					ImageView img_share = (ImageView) rowView.findViewById(R.id.img_share);

					// Only a downloaded file gets the PDF icon and the share button.
					if(papers.get(position).pdfDownloaded){
						fileRes = R.drawable.pdf100;
						fileColor = R.color.colorPrimary;
						img_share.setVisibility(View.VISIBLE);
						img_share.setOnClickListener(v -> sendPdf(view2, pos));
                    }
					else if (papers.get(position).pdfAvailable && !papers.get(position).pdfDownloading){
						fileRes = R.drawable.download_white; 
						fileColor = R.color.colorPrimary;
					}else{
						fileRes = R.drawable.download_white; 
						fileColor = R.color.darkgrey;
					}
					break;	
				default:
					break;			}

			}else{
				// Regular items get an icon chosen by item type. Unknown types keep the generic
				// document icon.
				switch(papers.get(position).type){
				
				case "book":
					fileRes = R.drawable.book100;
					break;
				case "bookSection":
					fileRes = R.drawable.book_chapter100;
					break;
				case "journalArticle":
					fileRes = R.drawable.document100;
					break;
				case "newspaperArticle":
					fileRes = R.drawable.newspapers100;
					break;
				case "magazineArticle":
					fileRes = R.drawable.newspapers100;
					break;
				case "blogPost":
					fileRes = R.drawable.blogpost;
					break;
				default:
					break;
				}
				// Tapping the icon opens a non-modal popup listing the attachments. It is anchored
				// to the icon and is three quarters of the row's width.
				if(papers.get(position).attachments!=null && papers.get(position).attachments.size()>0){

					pdfImageView.setOnClickListener(v -> {
                        ListPopupWindow showAttachment;
                        showAttachment = new ListPopupWindow(context);

                        AttachmentList adapter = new AttachmentList(context, papers.get(position).attachments, PapersList.this.parent, cloudManager);

                        showAttachment.setAdapter(adapter);
                        showAttachment.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.colorPrimaryDark)));
                        showAttachment.setModal(false);
                        showAttachment.setWidth(rowView.getWidth() * 3 / 4);
                        showAttachment.setAnchorView(pdfImageView);
                        showAttachment.show();
                    });

				}
				else{
					// Without attachments the icon is greyed out and cannot be tapped.
					fileColor = R.color.light_grey;
					pdfImageView.setEnabled(false);
					pdfImageView.setClickable(false);
				}

			}

			// The search-completed entry always gets a working icon. openPdf treats a click on it
			// as closing the search.
			if(papers.get(position).title.equals(context.getString(R.string.search_result_completed))){
				pdfImageView.setEnabled(true);
				pdfImageView.setEnabled(true);
				pdfImageView.setOnClickListener(v -> openPdf(view2, pos));
			}

			// The colour resource chosen above is tinted onto whichever image is set next.
			pdfImageView.setColorFilter(ContextCompat.getColor(context, fileColor));

			pdfImageView.setImageResource(fileRes);


			RelativeLayout frame = (RelativeLayout) rowView.findViewById(R.id.frame);

			txtTitle.setText(papers.get(position).title);
			txtAuthor.setText(papers.get(position).author);
			txtJournal.setText(papers.get(position).journal);
			txtYear.setText(papers.get(position).year);

			// The trash button is always shown greyed and disabled here.
			ImageView imageRemove = (ImageView) rowView.findViewById(R.id.button_trashfile);
			imageRemove.setEnabled(false);
			imageRemove.setClickable(false);
			imageRemove.setColorFilter(Color.rgb(200,200,200));

			if(showAltmetric) {
				if (papers.get(position).altmetric_json == null) {
					// A lookup is attempted only when the entry has no altmetric JSON yet, the
					// connection is fast and the DOI is non-empty. If the result is non-null, its
					// "score" becomes the entry's altmetric score.
					if (Connectivity.isConnectedFast(context) && papers.get(position).doi != null && !papers.get(position).doi.equals("")){
						papers.get(position).altmetric_json = Util.getJSONAsync("http://api.altmetric.com/v1/doi/" + papers.get(position).doi + "?key=YOUR_ALTMETRIC_API_KEY", papers.get(position));
						if (papers.get(position).altmetric_json != null)
							try {
								papers.get(position).altmetric_score = (float) papers.get(position).altmetric_json.getDouble("score");
							} catch (JSONException e) {
								e.printStackTrace();
							}
						// Redraws to pick up the lookup's result; without a lookup nothing changes.
						update(papers);
					}
				}

				// The badge appears only when a DOI and altmetric JSON are both present. The image
				// comes from images.medium and is downloaded once, then reused from the cache. A
				// tap opens details_url in a browser. Missing keys leave the badge visible, with
				// no image or click action.
				if (papers.get(position).doi != null && !papers.get(position).doi.equals("") && papers.get(position).altmetric_json != null) {

					ImageView altmetric = (ImageView) rowView.findViewById(R.id.img_altmetric);
					altmetric.setVisibility(View.VISIBLE);

					try {
						JSONObject jsonImages = papers.get(position).altmetric_json.getJSONObject("images");
						String smallImageURL = jsonImages.getString("medium");

						if (papers.get(position).altmetric_image == null)
							new DownloadImageTask(altmetric, papers, position).execute(smallImageURL);
						else
							altmetric.setImageDrawable(papers.get(position).altmetric_image);						

						final String altUrl = papers.get(position).altmetric_json.getString("details_url");

						altmetric.setOnClickListener(v -> {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(altUrl));
                            context.startActivity(browserIntent);
                        });
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// Every rebuilt row starts front side up. Swipes reveal the back side through flip().
			rowView.findViewById(R.id.backItems).setVisibility(View.INVISIBLE);

			// The search-completed entry gets the taller search row height, a closing image in
			// place of its file icon, and a bold title.
			if (papers.get(position).title != null)
				if (papers.get(position).title.equals(context.getString(R.string.search_result_completed))) {
					frame.getLayoutParams().height = (int) context.getResources().getDimension(R.dimen.gridheight_search);
					pdfImageView.setImageResource(R.drawable.img_closing);
					txtTitle.setTypeface(null, Typeface.BOLD);
				}

			// Swiping right or left flips the card in that direction. Swipes are only handled when
			// citations are shown.
			if (showCitation) {
				rowView.setOnTouchListener(new OnSwipeTouchListener(context) {
					public void onSwipeRight() {
						flip(view2, pos, true);
					}
					public void onSwipeLeft() {
						flip(view2, pos, false);
					}
				});
			}

			// Rows are rebuilt on every redraw, so an entry's progress bar is restored from its
			// stored progress while it is downloading.
			if (papers.get(position).pdfDownloading) {
				ProgressBar pb = (ProgressBar) rowView.findViewById(R.id.pdfProgressBar);
				if (pb.getVisibility() != View.VISIBLE)
					pb.setVisibility(View.VISIBLE);
				pb.setProgress(papers.get(position).progress);
			}
		}
		
		return rowView;
	}

	/**
	 * Toggles the entry's back-side flag and lets the fragment animate the row's front and back
	 * views. The orientation is true for a right swipe and false for a left swipe.
	 */
	public void flip(View view, int position, boolean orientation){
		papers.get(position).showBackSide = !papers.get(position).showBackSide;
		RelativeLayout backView = (RelativeLayout) view.findViewById(R.id.backItems); 
		RelativeLayout frontView = (RelativeLayout) view.findViewById(R.id.frontItems);
		parent.flipCard(view, frontView, backView, orientation);

	}

	/**
	 * Shares the entry's file through a chooser. Unset preferences default to Dropbox and Papers.
	 * For local storage the path is the patches folder plus the URI-decoded filepath. Otherwise it
	 * is the app files directory, the folder name and the raw filepath.
	 */
	public void sendPdf(View view, int position) {
		final SharedPreferences prefs = parent.getListener().getSharedPreferences();

		final String cloud = prefs.getString("CLOUD_TYPE", "Dropbox");
		final String refManagerType = prefs.getString("REF_MANAGER_TYPE", "Papers");

		File file;
		if (cloud.equals("Local")) {
			String patchFolder = prefs.getString("PatchesFolder", "Unknown");
			if (refManagerType.equals("Papers") && patchFolder.contains("/")) {
				// For the Papers manager the last path segment is dropped, e.g.
				// "/sdcard/Lib/patches" becomes "/sdcard/Lib". A stored path without "/" is kept as
				// it is.
				patchFolder = patchFolder.substring(0, patchFolder.lastIndexOf("/"));
			}
			String filename = Util.uriDecode(papers.get(position).filepath);
			
			file = new File(patchFolder + "/" + filename);

		} else {

			file = new File(parent.getAppFilesDir() + "/" + context.getString(R.string.folder_name) + "/" + papers.get(position).filepath);
		}
		final Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_subject));
		shareIntent.setType("application/pdf");

		final ArrayList<Uri> myFileList = new ArrayList<Uri>();
		// A one-element list is used because ACTION_SEND_MULTIPLE takes its streams as an
		// ArrayList extra.
		// A content address with a read grant, as the viewer gets; a file address can't be read by
		// another app.
		myFileList.add(Util.UriForFile(context, file));
		shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, myFileList);

		context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_chooser_title)));
   
 
	}

	/**
	 * Has three outcomes. A downloaded entry is resolved to a file and opened in a PDF viewer. An
	 * available entry either closes the search, for the search-completed entry, or starts a
	 * download. An entry with neither flag does nothing.
	 */
	public void openPdf(View view, int position) {
		final SharedPreferences prefs = parent.getListener().getSharedPreferences();

		final String cloud = prefs.getString("CLOUD_TYPE", "Dropbox");
		final String refManagerType = prefs.getString("REF_MANAGER_TYPE", "Papers");

		if (papers.get(position).pdfDownloaded) {

			File file;

			// For local storage, a filepath containing the PDF folder is made relative to it. For
			// example, folder "/sdcard/pdfs" and filepath "/sdcard/pdfs/a.pdf" give "a.pdf", which
			// is then joined back onto the folder. Other filepaths are resolved under the patches
			// folder, with that folder's prefix removed first if present.
			if (cloud.equals("Local")) {
				String patchFolder = prefs.getString("PatchesFolder", "Unknown");
				String pdfFolder = prefs.getString("CLOUD_PDF_FOLDER_PATH", "");

				if (refManagerType.equals("Papers") && patchFolder.contains("/")) {
					patchFolder = patchFolder.substring(0, patchFolder.lastIndexOf("/"));
				}

				parent.print("patch folder: " + patchFolder);
				String filename = Util.uriDecode(papers.get(position).filepath);

				parent.print("file name: " + filename);
				if (!pdfFolder.isEmpty() && filename.contains(pdfFolder)) {
					filename = filename.replace(pdfFolder + "/", "");
					file = new File(pdfFolder + "/" + filename);
				} else {
					if (filename.contains(patchFolder)) {
						filename = filename.replace(patchFolder + "/", "");
					}
					file = new File(patchFolder + "/" + filename);
				}

				parent.print("new file name: " + filename);

			} else {

				file = new File(parent.getAppFilesDir() + "/" + context.getString(R.string.folder_name) + "/" + papers.get(position).filepath);
			}

			parent.print("File path is " + file.getAbsolutePath());
			
			if(file.exists()){				

				MimeTypeMap map = MimeTypeMap.getSingleton();

				// Only the extension and paths are logged here. The extension is taken from the
				// URI-encoded file name.
				String nospaceName = Util.uriEncode(file.getName());
				String ext = MimeTypeMap.getFileExtensionFromUrl(nospaceName);
				map.getMimeTypeFromExtension(ext);
				parent.print("Extension is " + ext, true);
				parent.print("Filename is " + file.getName(), true);
				parent.print("Path is " + file.getAbsolutePath(), true);
				parent.print(context.getExternalFilesDir(null).toString(), true);

				try{
					// Opens the file through a content URI with a read grant, without keeping the
					// viewer in the back stack. If no app can view PDFs, an alert is shown.
					Intent intent = new Intent(Intent.ACTION_VIEW);		

					Log.v("Authority", context.getApplicationContext().getPackageName());
					Log.v("URI", Util.UriForFile(context,file).toString());
					intent.setDataAndType(Util.UriForFile(context,file), "application/pdf");

					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);

					context.startActivity(intent); 
				}catch(ActivityNotFoundException e){
					parent.alert(context.getString(R.string.error_nopdfreader));
				}


			}else{
				// The file is flagged as downloaded but is missing on disk, so the user is alerted
				// and the path is logged.
				parent.alert(parent.getString(R.string.alert_no_file_found));
				parent.print(file.getAbsolutePath(), true);
			}
		} else if (papers.get(position).pdfAvailable) {

			//Special case when we have the delete icon for end searching
			if(papers.get(position).title.equals(context.getString(R.string.search_result_completed))){

				Log.wtf("PaperList", "C'est bien le search completed");

				// With fast load, the search is marked closed. A full cached list is restored and
				// sorted in place. Without that cache, every paper is requested again.
				if(parent.isFastLoadEnabled()){
					parent.setSearchClosed(true);
					if(parent.allPapersLoaded && parent.allPapers_cached!=null){
						parent.allPapers.clear();
						parent.allPapers.addAll(parent.allPapers_cached);
						parent.setSearchDisplay(false);
						parent.sort();
					}else{
						parent.refManager.getAllPapersTest(parent, "");	
					}
				}
				else{
					// Without fast load, every paper is reloaded, the search display is turned off
					// and the list is sorted.
					parent.refManager.getAllPapers(parent, "");
					parent.setSearchDisplay(false);
					parent.sort();
				}

			}
			else{

				// Downloads need a fast connection. The icon turns grey, the progress bar and wait
				// popup appear, and pdfDownloading is set before the task starts, so redraws
				// during the download keep the bar visible.
				if(Connectivity.isConnectedFast(parent.getActivity())){
					ImageView img = ((ImageView) view.findViewById(R.id.pdfOn));
					img.setImageResource(R.drawable.download_white); 
					img.setColorFilter(ContextCompat.getColor(context, R.color.darkgrey), PorterDuff.Mode.SRC_ATOP);
					ProgressBar pb = (ProgressBar) view.findViewById(R.id.pdfProgressBar);
					pb.setVisibility(View.VISIBLE);
					parent.getListener().showWaitPopup(parent.getView(), Gravity.CENTER);
					papers.get(position).pdfDownloading = true;
					// When sync was skipped, the file is fetched over HTTP from its filepath with
					// "é" replaced by "e". For Zotero only the last segment is kept, under
					// "storage/": "abc/def/paper.pdf" becomes "storage/paper.pdf".
					if (parent.getListener().syncSkipped()) {
						Log.wtf("PaperList", "Hello");
						String originalPath = papers.get(position).filepath.replaceAll("é", "e");
						switch (parent.refManager.getType()) {
							case ZOTERO:
									originalPath = "storage/" + originalPath.substring(originalPath.lastIndexOf("/")+1);							
									Log.wtf("PaperList", "really? " + originalPath);	
								break;
							default:
								Log.v("PaperList", "yes: " + originalPath);	
						}
						
						try {
							new InternetDownloadTask(context, parent, pb, img, position)
									.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, originalPath);
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else if (cloud.equals("Dropbox"))
						new DropboxDownloadTask(parent, context, pb, img, dbPath, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parent.getListener().getRefManager().pdfLocation(parent.getListener().getDBPath(),papers.get(position).filepath));
					else if (cloud.equals("Google Drive"))
						new GoogleDriveDownloadTask(parent, context, pb, img, dbPath, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, papers.get(position).filepath);
					else if (cloud.equals("OneDrive"))
						new OneDriveDownloadTask(parent, context, pb, img, dbPath, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, papers.get(position).filepath);
					else if (cloud.equals("OwnCloud"))
						new OwnCloudDownloadTask(parent, context, pb, img, dbPath, position).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, papers.get(position).filepath);
				}else{
					parent.alert(context.getString(R.string.alert_verifyconnection));
				}
			}
		}
	}

	/**
	 * Replaces the list and shows its size in the title. For example, a real title "Library" with
	 * 12 papers gives "Library (12)". Then the rows are redrawn. Any exception from the listener
	 * is printed and not rethrown.
	 */
	public void update(ArrayList<PaperData> papers){
		this.papers = papers;
		try{
			parent.getListener().setTitle(parent.getListener().getRealTitle() + " (" + papers.size() + ")");
			this.notifyDataSetChanged();
			parent.print("Size of update: " + this.papers.size());
			
			
		}catch(Exception e){
			e.printStackTrace();
		}

	}

	public void setParent(PapersFragment parent){
		this.parent = parent;
	}

	/**
	 * values[0] is the progress and values[1] is the row index. The entry is marked available and
	 * downloading, so the redraw shows its progress bar.
	 */
	public void pdfDownloadProgressUpdate(Integer... values){
		getItem(values[1]).pdfAvailable = true;
		getItem(values[1]).pdfDownloading = true;
		getItem(values[1]).setProgress(values[0]);
		this.notifyDataSetChanged();
	}

	/**
	 * Clears the downloading state, sets progress to 100 and marks the entry downloaded. The
	 * redraw then shows it as a local PDF, with the share button for standalone attachments.
	 */
	public void pdfDownloadSuccess(int position){
		papers.get(position).pdfDownloading = false;
		papers.get(position).setProgress(100);
		papers.get(position).pdfDownloaded = true;
		update(papers);
	}
}
