package com.jalvivex.vera.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.jalvivex.common.markers.SpanMarkers;
import com.jalvivex.common.links.LinkInfo;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	/**
	 * The scheme is optional, so a bare host with a 2 to 5 letter ending, such as "example.com/a",
	 * also matches.
	 */
	private static Pattern urlPattern = Pattern.compile(
			"((http|https|ftp)\\://)?[a-zA-Z0-9\\-\\.]+\\.[a-zA-Z]{2,5}" +
					"(:[a-zA-Z0-9]*)?/?([a-zA-Z0-9\\-\\._\\?\\,'/\\\\\\+&amp;%\\$#\\=~])*");

	public static String stripBeforeMarker(String input) {
		if (input == null)
			return null;
		// The result keeps the marker and everything after it. When there is no marker it returns
		// null, not the input.
		int first = input.indexOf(SpanMarkers.startMarker);
		if (first != -1) {
			return input.substring(first);
		} else
			return null;
	}

	/**
	 * Extract all hyper-links from the input text and return them
	 */
	public static ArrayList<LinkInfo> extractLinks(String input) {
		if (input == null)
			return null;
		ArrayList<LinkInfo> linkInfos = new ArrayList<LinkInfo>();
		Matcher matcher = urlPattern.matcher(input);
		while (matcher.find()) {
			String matchText = matcher.group();
			LinkInfo linkInfo = new LinkInfo();
			int start = matcher.start();
			linkInfo.setStart(start);
			// extract imageId
			String imageId;
			// The id is the text after the last slash, or the whole match if there is no slash.
			int lastIndexOfSlash = matchText.lastIndexOf("/");
			imageId = matchText.substring(lastIndexOfSlash + 1);

			// if the URL is twitpic image link then do the following
			if (matchText.indexOf("twitpic.com") != -1) {
				linkInfo.setService("twitpic.com");
				// An id longer than 6 characters is cut to its first 6, and the end moves back by
				// the surplus. For example, a match ending at 40 with id "abc123xyz" gives end 37
				// and id "abc123".
				if (imageId.length() != 6 && imageId.length() > 6) {
					start = matcher.end() - (imageId.length() - 6);
					imageId = imageId.substring(0, 6);
					linkInfo.setEnd(start);
				} else {
					linkInfo.setEnd(matcher.end());
				}
				linkInfo.setImageId(imageId);
			} else
			// if the URL is yfrog link do the following
			if (matchText.indexOf("yfrog") != -1) {
				linkInfo.setService("yfrog");
				// If trimToImageEnd returns null, the end is never set for this link.
				if (!Validator.isValid(imageId)) {
					String trimToImageEnd = trimToImageEnd(imageId);
					if (trimToImageEnd != null) {
						start = matcher.end() - (imageId.length() - trimToImageEnd.length());
						imageId = trimToImageEnd;
						linkInfo.setEnd(start);
					}
				} else {
					linkInfo.setEnd(matcher.end());
				}
				linkInfo.setImageId(imageId);
			}
			// Every match is added, including links for neither service, which carry only a start.
			linkInfos.add(linkInfo);
		}
		return linkInfos;
	}

	/**
	 * Cuts the id after the last 'j', 'p', 'b' or 'g' found at index 5 or
	 * later, or returns null if there is none.
	 */
	public static String trimToImageEnd(String imageId) {
		int lastIndexOfj = imageId.lastIndexOf("j");
		int lastIndexOfp = imageId.lastIndexOf("p");
		int lastIndexOfb = imageId.lastIndexOf("b");
		int lastIndexOfg = imageId.lastIndexOf("g");

		// Letters are tried in j, p, b, g order, so j wins even when a later p exists. For
		// example, "abcdefjxpq" becomes "abcdefj".
		if (lastIndexOfj != -1 && lastIndexOfj >= 5) {
			imageId = imageId.substring(0, lastIndexOfj + 1);
			return imageId;
		}
		if (lastIndexOfp != -1 && lastIndexOfp >= 5) {
			imageId = imageId.substring(0, lastIndexOfp + 1);
			return imageId;
		}

		if (lastIndexOfb != -1 && lastIndexOfb >= 5) {
			imageId = imageId.substring(0, lastIndexOfb + 1);
			return imageId;
		}

		if (lastIndexOfg != -1 && lastIndexOfg >= 5) {
			imageId = imageId.substring(0, lastIndexOfg + 1);
			return imageId;
		}
		return null;

	}

	/**
	 * Remove Marked Sections
	 */
	public static String removeMarkedSections(String input) {
		if (input == null)
			return null;
		String result = "";
		int index = 0;
		int previous = 0;

		// Each pass copies the text before a start marker and then skips past the next end marker.
		while (input.indexOf(SpanMarkers.startMarker, index) > -1) {
			previous = index;
			index = input.indexOf(SpanMarkers.startMarker, index);
			String first = input.substring(previous, index);
			previous = index;
			result = result + first;
			int end = input.indexOf(SpanMarkers.endMarker, index);
			if (end == -1)
				break;
			index = end + SpanMarkers.endMarkerLength;
		}
		// This appends the text after the last end marker, or the whole input if there are no
		// markers.
		result = result + input.substring(index);

		return result;
	}

	/**
	 * Check whether the input (string) is blank or not
	 * 
	 * @param input
	 * @return if the string is null or has only spaces then returns true
	 * 
	 */
	public static boolean isBlank(String input) {
		if (input == null)
			return true;
		// Only space characters are removed, so tabs or newlines make the string non-blank.
		String replaceAll = input.replaceAll(" ", "");
		if (replaceAll.equals(""))
			return true;
		else
			return false;
	}

	/**
	 * Check whether the input (string) is NOT empty or not
	 * 
	 * @param input
	 * @return if the string is null or empty then returns false
	 * 
	 */
	public static boolean isNotEmpty(String input) {
		if (input != null && !input.equals(""))
			return true;
		else
			return false;
	}
	
	public static CharSequence linkify(String input, final Context context) {
		Matcher matcher = urlPattern.matcher(input);
		if (matcher.groupCount() == 0)
			return input;

		Spannable spannable = new SpannableString(input);
		while (matcher.find()) {
			final String group = matcher.group();

			final URLSpan urlSpan = new URLSpanNoUnderline(group) {
				@Override
				public void onClick(View widget) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					String url = getURL();
					if (!(url.startsWith("http") || url.startsWith("https")
							|| url.startsWith("ftp")))
						url = "http://" + url;
					intent.setData(Uri.parse(url));
					context.startActivity(intent);
				}
			};
			spannable.setSpan(urlSpan, matcher.start(), matcher.end(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return spannable;
	}

	private static class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		/**
		 * Removes the underline.
		 */
		@Override
		public void updateDrawState(TextPaint ds) {
			// The parent styling is applied first, and only the underline is turned off.
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}
}
