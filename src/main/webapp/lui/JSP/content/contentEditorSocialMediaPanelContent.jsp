<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.SetContentAction,com.mitevik.lui.form.ContentBaseForm,com.mitevik.lui.model.it019.User,com.mitevik.lui.model.social.it034.SocialMediaSharingApplicationSettings,com.mitevik.lui.model.sysdropin.SysDropIn,com.mitevik.lui.model.sysdropin.SysDropInBase" %><%
	// the social media panel of the content editor (ContentOptionsAction.SOCIAL_MEDIA_CONTENT_PAGE), included by the
	// content page: the social media drop-in (the sharing applications in the order of the user's social media settings) and the
	// share URL drop-in of each enabled application, in the content's drop-in tags, which a button inserts into the content at the cursor
	ResourceBundle res = LUIMain.getBundle(session);
	User user = (User) session.getAttribute(User.SESSION_KEY);
	ContentBaseForm form = SetContentAction.getContentForm(session);
	if (user == null || form == null || !form.ismUseDropIns()) {
		return;
	}
	String p = "content/socialMedia.";
	String openingTag = form.getmDropInOpeningTag(), closingTag = form.getmDropInClosingTag();
	List<String[]> tags = new ArrayList<String[]>();
	tags.add(new String[] {res.getString(p + "all"), openingTag + SysDropIn.SOCIAL_MEDIA.mName + closingTag});
	try {
		for (SocialMediaSharingApplicationSettings settings : LUIMain.getSocialMediaSettingsCache().getEntry(user).getApplicationSettings()) {
			if (settings.isEnabled() && !settings.isDisabledForSocialMediaShareURLSysDropIn() && settings.getUniqueID() != null) {
				String name = settings.getCustomDisplayName() != null ? settings.getCustomDisplayName() : settings.getOriginalDisplayName();
				tags.add(new String[] {java.text.MessageFormat.format(res.getString(p + "shareURL"), name),
					openingTag + SysDropInBase.SYSTEM_DROP_IN_NAME_PREFIX_SOCIAL_MEDIA_SHARE_URL + settings.getUniqueID() + closingTag});
			}
		}
	} catch (Exception e) {
		throw new ServletException(e);
	}
%><div id="socialMediaPanelContent"><p><%= res.getString(p + "label") %></p>
<ul>
<% for (String[] tag : tags) { %>	<li><%= Util.encodeHTMLString(tag[0]) %>: <code><%= Util.encodeHTMLString(tag[1]) %></code>
		<button type="button" value="<%= Util.encodeHTMLString(tag[1]) %>" onclick="insertSocialMediaDropIn(this.value)"><%= res.getString(p + "button.insert") %></button></li>
<% } %></ul>
<p><a href="<%= request.getContextPath() %>/mainMenu.do?id=LUIUtilityMenu_socialMediaSettings"><%= res.getString(p + "settings") %></a></p>
<script>
// puts the drop-in's tag into the content's edit buffer at the cursor
function insertSocialMediaDropIn(tag) {
	var buffer = document.getElementsByName("mContentEditBuffer")[0];
	buffer.setRangeText(tag, buffer.selectionStart, buffer.selectionEnd, "end");
	buffer.focus();
}
</script></div>
