/*
 * Returns fixed Lorem ipsum placeholder text as words, sentences or paragraphs, always taken from
 * the start of one of three built-in arrays. Each getter walks its array from index 0 and stops at
 * the requested count or the array length, whichever is smaller. It joins the entries with a
 * delimiter the caller supplies. The public MAX constants expose those lengths so callers can see
 * the cap. Nothing changes after class loading, so the getters can be called in any order and
 * repeat the same output for the same arguments.
 */
package com.mitevik.lui.model;

/**
 * Данный класс - вспомогательная утилита для получения текста-заполнителя
 * "Lorem ipsum".
 * 
 * Запрошенное число слов/предложений/параграфов ограничивается
 * соответствующим "Max" (MAX_WORDS, MAX_SENTENCES, MAX_PARAGRAPHS).
 * 
 */
public class LoremIpsumUtil {

	/**
	 * Word pool in reading order. Only the first entry is capitalised and none carries
	 * punctuation, so getWords output reads as a run of bare words. Entries repeat ("vestibulum"
	 * and "sed" appear more than once), which does not matter because entries are picked by
	 * position and never looked up by value.
	 */
	private static final String[] LOREM_WORDS = new String[] {
		"Lorem", 
		"ipsum", 
		"dolor", 
		"sit", 
		"amet", 
		"consectetuer", 
		"adipiscing", 
		"elit", 
		"phasellus", 
		"erat", 
		"fusce", 
		"varius", 
		"risus", 
		"bibendum", 
		"massa", 
		"in", 
		"magna", 
		"odio", 
		"euismod", 
		"nec", 
		"hendrerit", 
		"eu", 
		"ornare", 
		"ut", 
		"ligula", 
		"vivamus", 
		"nisl", 
		"turpis", 
		"lacinia", 
		"quis", 
		"interdum", 
		"sed", 
		"rhoncus", 
		"non", 
		"libero", 
		"maecenas", 
		"enim", 
		"vestibulum", 
		"tempus", 
		"vestibulum", 
		"odio", 
		"pellentesque", 
		"ornare", 
		"vestibulum", 
		"ante", 
		"ipsum", 
		"primis", 
		"in", 
		"faucibus", 
		"orci", 
		"luctus", 
		"et", 
		"ultrices", 
		"posuere", 
		"cubilia", 
		"curae", 
		"etiam", 
		"at", 
		"lorem", 
		"aenean", 
		"sem", 
		"praesent", 
		"eget", 
		"nibh", 
		"at", 
		"eros", 
		"gravida", 
		"auctor", 
		"suspendisse", 
		"felis", 
		"nulla", 
		"facilisi", 
		"cum", 
		"sociis", 
		"natoque", 
		"penatibus", 
		"et", 
		"magnis", 
		"dis", 
		"parturient", 
		"montes", 
		"nascetur", 
		"ridiculus", 
		"mus", 
		"duis", 
		"ut", 
		"nisi", 
		"sed", 
		"dignissim", 
		"enim", 
		"at", 
		"risus", 
		"porttitor", 
		"accumsan", 
		"sed", 
		"sed", 
		"mauris", 
		"praesent", 
		"vitae", 
		"arcu", 
		"duis", 
		"eget", 
		"urna", 
		"eget", 
		"lorem", 
		"pellentesque", 
		"imperdiet", 
		"phasellus", 
		"eu", 
		"orci", 
		"suspendisse", 
		"potenti", 
		"vivamus", 
		"porttitor", 
		"fringilla", 
		"libero", 
		"praesent", 
		"condimentum", 
		"aliquam", 
		"pede"
	};
	
	/**
	 * Cap for getWords, equal to the pool length; a larger request returns the whole pool. It must
	 * stay below the array declaration: with the qualified name the compiler would accept it
	 * above, but static fields are set in declaration order, so the array would still be null and
	 * class initialisation would fail.
	 */
	public static final int MAX_WORDS = LoremIpsumUtil.LOREM_WORDS.length;
	
	/**
	 * Sentence pool; every entry ends with its own full stop, so callers pass only the separator,
	 * typically a space. Entries 0 to 14 joined by single spaces give exactly the first paragraph,
	 * and entries 15 to 32 give the second. An entry is returned as one unit even where it holds
	 * more than one full stop.
	 */
	private static final String[] LOREM_SENTENCES = new String[] {						
		"Lorem ipsum dolor sit amet, consectetuer adipiscing elit.",
		"Phasellus erat.",
		"Fusce varius risus bibendum massa. In magna odio, euismod nec, hendrerit eu, ornare ut, ligula.",
		"Vivamus nisl turpis, lacinia quis, interdum sed, rhoncus non, libero.",
		"Maecenas enim.",
		"Vestibulum tempus.",
		"Vestibulum odio.",
		"Pellentesque ornare.",
		"Vestibulum ante ipsum primis in faucibus orci luctus et ultrices posuere cubilia Curae; Etiam at lorem.",
		"Aenean sem.",
		"Praesent eget nibh at eros gravida auctor.",
		"Suspendisse felis.",
		"Nulla facilisi.",
		"Cum sociis natoque penatibus et magnis dis parturient montes, nascetur ridiculus mus.",
		"Duis ut nisi.",
		"Sed dignissim enim at risus porttitor accumsan.",
		"Sed sed mauris.",
		"Praesent vitae arcu.",
		"Duis eget urna eget lorem pellentesque imperdiet.",
		"Phasellus eu orci.",
		"Suspendisse potenti.",
		"Vivamus porttitor fringilla libero.",
		"Praesent condimentum aliquam pede.",
		"Suspendisse potenti.",
		"Aenean elementum lorem eu lectus.",
		"Donec posuere, neque eget semper placerat, nisi mi placerat nulla, malesuada aliquam dolor urna non augue.",
		"Aenean tellus.",
		"Morbi massa nibh, condimentum vel, pulvinar a, ullamcorper ac, justo.",
		"Aenean ac nunc eu leo sollicitudin pharetra.",
		"Duis lacinia magna.",
		"Nam porta est a sem.",
		"Praesent dictum tincidunt elit.",
		"Vivamus quis leo non mauris facilisis placerat."
	};
	
	/**
	 * Cap for getSentences: the pool has 33 entries, so getSentences(50, " ") returns all of them.
	 * The same declaration-order rule as MAX_WORDS applies.
	 */
	public static final int MAX_SENTENCES = LoremIpsumUtil.LOREM_SENTENCES.length;
	
	/**
	 * Paragraph pool of single-line strings; a break between paragraphs exists only as the
	 * delimiter the caller passes, so pass something like "\n\n" for visible breaks or " " for one
	 * running block.
	 */
	private static final String[] LOREM_PARAGRAPHS = new String[] {
		"Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Phasellus erat. Fusce varius risus bibendum massa. In magna odio, euismod nec, hendrerit eu, ornare ut, ligula. Vivamus nisl turpis, lacinia quis, interdum sed, rhoncus non, libero. Maecenas enim. Vestibulum tempus. Vestibulum odio. Pellentesque ornare. Vestibulum ante ipsum primis in faucibus orci luctus et ultrices posuere cubilia Curae; Etiam at lorem. Aenean sem. Praesent eget nibh at eros gravida auctor. Suspendisse felis. Nulla facilisi. Cum sociis natoque penatibus et magnis dis parturient montes, nascetur ridiculus mus. Duis ut nisi.",
		"Sed dignissim enim at risus porttitor accumsan. Sed sed mauris. Praesent vitae arcu. Duis eget urna eget lorem pellentesque imperdiet. Phasellus eu orci. Suspendisse potenti. Vivamus porttitor fringilla libero. Praesent condimentum aliquam pede. Suspendisse potenti. Aenean elementum lorem eu lectus. Donec posuere, neque eget semper placerat, nisi mi placerat nulla, malesuada aliquam dolor urna non augue. Aenean tellus. Morbi massa nibh, condimentum vel, pulvinar a, ullamcorper ac, justo. Aenean ac nunc eu leo sollicitudin pharetra. Duis lacinia magna. Nam porta est a sem. Praesent dictum tincidunt elit. Vivamus quis leo non mauris facilisis placerat.", 
		"Curabitur ac felis ut risus cursus mattis. Cras mi sem, tincidunt at, gravida id, dictum eget, libero. Mauris sapien nisi, aliquam pretium, condimentum eget, elementum et, leo. Ut accumsan lorem eu est. Sed nisi sem, hendrerit non, hendrerit sit amet, rutrum eget, erat. Proin justo. Praesent nisl dolor, vehicula sit amet, condimentum id, tempus ut, erat. Duis nibh odio, euismod tempor, auctor in, pulvinar iaculis, lectus. Maecenas convallis tincidunt nibh. Cras vitae diam. Maecenas purus odio, interdum ut, fringilla in, elementum vel, dui. Integer quis nibh vel nisi rhoncus semper. Donec mollis ante sed enim. Proin elit metus, ultricies sit amet, mollis at, aliquam ac, ligula. Quisque iaculis viverra dolor. Vivamus ac erat id ipsum posuere placerat. Nullam ultricies fermentum nulla.",
		"Aliquam ac nisl et eros imperdiet ultricies. Vivamus varius. Morbi aliquet velit at pede. Ut arcu sapien, facilisis a, pharetra quis, fermentum sed, augue. Donec tristique, purus tincidunt venenatis placerat, tellus tellus eleifend leo, sit amet tempus dui odio nec ipsum. Nullam at erat. Etiam nisi diam, imperdiet nec, semper id, pellentesque et, enim. Fusce et nibh id risus tempor auctor. In nec nisi et felis interdum ornare. Morbi et metus ac massa ullamcorper euismod. Etiam tristique, felis nec molestie sollicitudin, erat est eleifend odio, nec porttitor elit velit fringilla risus. Nam vehicula urna porttitor lorem. Sed et arcu non justo convallis hendrerit. Phasellus malesuada. Nunc placerat, lorem a auctor aliquam, purus purus volutpat ligula, ac feugiat arcu metus et ipsum. Integer ac nisl in felis pellentesque congue.",
		"Quisque ut risus id orci dapibus molestie. Sed blandit. Curabitur eget lectus. Fusce eu nisi non tellus rutrum tincidunt. In mollis sollicitudin lectus. Class aptent taciti sociosqu ad litora torquent per conubia nostra, per inceptos hymenaeos. Proin luctus, arcu vitae pellentesque eleifend, erat mauris convallis velit, vel tempus velit elit sit amet elit. Nulla elit. Maecenas at felis sit amet quam consequat tristique. Etiam feugiat felis ut erat. Nulla facilisi. Sed porta odio molestie nibh. Aenean posuere arcu gravida nunc. Etiam eros est, aliquam eget, ullamcorper eget, mollis vel, mi. Nam a pede. Aenean ullamcorper, dui a malesuada rutrum, odio nibh accumsan est, ac dignissim risus risus a massa. Nunc a ante sed nunc cursus gravida.",
		"Cras urna lectus, laoreet non, vehicula ut, congue eu, tellus. Vestibulum et diam sed nisi consequat fringilla. Proin sapien mi, luctus a, pulvinar vitae, pretium nec, lorem. Morbi convallis felis nec libero. Nullam condimentum mollis dui. Phasellus feugiat diam. Nullam vitae massa. Pellentesque quis lorem sed libero varius convallis. Curabitur vestibulum enim eget nunc. Suspendisse nulla. Sed justo ipsum, eleifend ac, euismod id, congue eget, ligula. Maecenas lacinia facilisis elit. Pellentesque purus odio, pellentesque et, varius quis, cursus vitae, enim. Morbi suscipit sem ut quam. Praesent vulputate vehicula est. Aliquam quam. Cras malesuada diam eget augue. Suspendisse et tortor. Morbi lectus sapien, facilisis id, facilisis vitae, vehicula vel, mi.",
		"Class aptent taciti sociosqu ad litora torquent per conubia nostra, per inceptos hymenaeos. Integer mollis porta leo. Morbi ut libero. Phasellus enim. Proin non metus vel erat suscipit egestas. Quisque varius. Pellentesque consequat. Praesent feugiat. Fusce quis est id lectus consectetuer aliquet. In commodo lobortis lorem. Sed ut odio. Cras malesuada. Donec non felis. Pellentesque cursus, leo nec laoreet egestas, odio lorem mattis ante, quis pretium tortor tellus non neque.",
		"Etiam justo risus, ullamcorper vel, faucibus id, congue ac, urna. Curabitur vitae magna eget velit suscipit tempor. Nullam laoreet, felis at tincidunt gravida, lacus tellus dapibus libero, in iaculis dui ligula ut augue. Nam sapien ligula, vestibulum a, posuere ut, dapibus vitae, odio. Aliquam erat volutpat. Nulla eget nisi. Nullam in dui id dui fringilla aliquam. Donec venenatis convallis neque. Nunc consequat ullamcorper turpis. Pellentesque est leo, porttitor vitae, vestibulum sit amet, tempus posuere, purus. Sed erat nibh, rutrum eu, sodales congue, ultrices at, nisl. Duis leo. Integer consectetuer lorem nec elit. Sed et lacus. Nunc nonummy. Cras orci metus, laoreet a, dignissim ac, facilisis sed, lorem.",
		"Sed dui. Sed ac nunc non ipsum dapibus scelerisque. Nullam molestie tellus. Nam mi. Nullam eleifend porttitor libero. Maecenas suscipit tortor id nulla. Fusce nonummy odio vel pede sollicitudin mattis. Proin ut ante eget diam lacinia venenatis. Maecenas semper nisl id metus. Vestibulum vitae tellus. Sed sagittis semper massa. Pellentesque mattis odio non libero. Fusce viverra orci. In tempor sollicitudin nisl. Mauris sit amet lacus. Donec lacus. Mauris leo nulla, commodo lacinia, tristique eget, facilisis cursus, neque. Sed id metus. Pellentesque habitant morbi tristique senectus et netus et malesuada fames ac turpis egestas. Nullam ultricies tellus vitae quam.",
		"In dictum. Suspendisse et libero. Maecenas eros risus, commodo vitae, mollis a, tincidunt a, odio. Etiam ultrices metus at erat. Mauris aliquam, arcu a elementum dapibus, lectus sapien sagittis orci, eu fringilla tellus libero sed lectus. Vivamus elementum orci sed arcu. Sed luctus molestie lorem. Nulla pretium. Cras dictum consequat urna. Sed tortor. Etiam euismod posuere turpis. Duis et velit vitae felis auctor nonummy. Praesent malesuada pretium erat. Duis eu augue non nunc accumsan cursus. Integer et massa sit amet leo convallis tincidunt. Suspendisse eget elit eget quam congue pretium. Nunc lectus ipsum, laoreet vel, molestie sit amet, ullamcorper in, nibh. Mauris condimentum. In condimentum nunc eget orci. Integer quis odio.",
		"Nunc tempus. Maecenas at tortor. Proin quam orci, pretium nec, accumsan a, euismod eu, lectus. Aliquam luctus metus et sapien. Praesent quis nunc. Praesent sed nisi ac arcu pellentesque rhoncus. Praesent euismod sem nec ligula. Mauris nec dui. Vivamus id nisi. Aenean id est. Nam posuere, nulla at sodales tempus, quam quam blandit libero, id ultricies eros enim sed risus. Nulla facilisi. Etiam pharetra erat nec urna. Vestibulum ante ipsum primis in faucibus orci luctus et ultrices posuere cubilia Curae; Fusce faucibus. In et lectus id arcu aliquam porta. Sed ornare. Curabitur condimentum leo. Nunc dapibus feugiat urna.",
		"Vivamus aliquam, nisl vel posuere ornare, ligula velit sollicitudin nunc, eu laoreet leo risus sit amet metus. Mauris dictum, magna ac faucibus aliquet, est eros aliquet leo, et venenatis dui justo vitae elit. Nunc pede. Aenean aliquam. Duis quis turpis ac ante elementum scelerisque. Ut et lectus vitae nisl cursus condimentum. Ut in tortor posuere dui venenatis tristique. Quisque ac tortor. Pellentesque habitant morbi tristique senectus et netus et malesuada fames ac turpis egestas. Nam interdum ante et nisl. In hac habitasse platea dictumst. Phasellus eu tellus. Nullam id ligula. Aenean convallis vestibulum lorem. Maecenas nulla erat, elementum ac, tincidunt quis, tristique et, ante. Pellentesque nisl nisl, pretium a, ultrices ac, semper sit amet, elit.",
		"Donec nisi. Aliquam ligula magna, pellentesque sed, euismod sed, placerat a, justo. Nam massa. Etiam id leo ut urna varius blandit. Quisque quam neque, lacinia at, consectetuer et, placerat nec, justo. Sed eros. Quisque ut velit ac nibh luctus ullamcorper. Suspendisse lacus neque, lacinia sit amet, imperdiet eget, vestibulum a, nibh. Vivamus sodales, est a mattis imperdiet, justo libero sollicitudin nisi, nec consectetuer velit velit eget mi. Vivamus id tellus. Fusce enim tellus, venenatis in, porttitor vel, scelerisque faucibus, erat. Aenean non diam. Praesent in lacus. Pellentesque habitant morbi tristique senectus et netus et malesuada fames ac turpis egestas. Vestibulum ante ipsum primis in faucibus orci luctus et ultrices posuere cubilia Curae; Nullam consectetuer lectus et mauris. Duis congue ultrices est. Suspendisse dignissim, metus a sollicitudin fringilla, leo lorem lobortis purus, nec faucibus felis diam a ipsum. Suspendisse tempor.",
		"Vivamus enim nulla, fermentum ac, tincidunt non, accumsan et, augue. Nullam et justo non nisl interdum dignissim. Morbi quis massa vel ligula imperdiet scelerisque. In porttitor ultrices ante. Vivamus volutpat, dolor non posuere aliquet, ligula mauris viverra lacus, eget dapibus tellus arcu ac nisl. Suspendisse non magna non ligula elementum porttitor. Ut pretium, erat dapibus faucibus facilisis, nibh lacus aliquet nulla, consectetuer vestibulum est tellus id metus. Integer nonummy eros at dui. Mauris adipiscing. Suspendisse nonummy pulvinar lectus. Cras eget arcu vel quam luctus dapibus. Mauris sagittis, erat ornare faucibus pharetra, massa mauris adipiscing lacus, viverra malesuada risus justo vitae velit. Etiam pede arcu, molestie a, nonummy non, consequat non, enim. Proin laoreet augue et eros. Curabitur sollicitudin, eros id faucibus dignissim, dolor tellus egestas libero, sed hendrerit neque libero sed sapien. Maecenas vitae risus eget ante vulputate euismod. Pellentesque habitant morbi tristique senectus et netus et malesuada fames ac turpis egestas. In sem neque, dignissim id, rutrum et, ullamcorper eget, augue. Integer nunc lectus, egestas eu, aliquet ut, dapibus ac, odio. Sed sit amet justo.",
		"Donec urna eros, aliquam et, ultricies eu, gravida eu, nulla. Quisque massa lorem, tincidunt non, condimentum lobortis, placerat non, lectus. Etiam ac justo ac mi consequat tincidunt. Vivamus at mi sit amet magna mollis facilisis. Morbi et enim ut lorem interdum fermentum. Cras mauris leo, lobortis at, mollis vitae, posuere vitae, ligula. Nunc suscipit, eros a facilisis scelerisque, augue mi fringilla arcu, eget consectetuer ante nisl vitae pede. Proin neque turpis, egestas sit amet, volutpat in, iaculis vel, nibh. Praesent elementum nibh ac urna. In quam nisi, sagittis facilisis, varius a, luctus eget, sapien. Morbi non est. Maecenas placerat volutpat pede. Vestibulum consectetuer. Ut vel ligula. Nullam hendrerit, tellus vel cursus dapibus, ipsum nulla lobortis quam, sit amet bibendum urna nisi ac est. "
	};
	
	/**
	 * Cap for getParagraphs: the pool has 15 entries, so any request of 15 or more yields the
	 * whole pool.
	 */
	public static final int MAX_PARAGRAPHS = LoremIpsumUtil.LOREM_PARAGRAPHS.length;
	
	/**
	 * Private, so the class is used only through its static members; the explicit super() call
	 * does nothing beyond what the implicit one would.
	 */
	private LoremIpsumUtil(){
		super();
		//сконструировать нельзя
	}
	
	/**
	 * Returns the first wordsQuantity words joined by delimiter: getWords(3, " ") gives "Lorem
	 * ipsum dolor" and getWords(3, ", ") gives "Lorem, ipsum, dolor". A count of zero or less
	 * returns "". A count above MAX_WORDS is cut to the whole pool rather than rejected, so a
	 * caller that needs an exact length must compare against MAX_WORDS first.
	 */
	public static String getWords(final int wordsQuantity, final String delimiter){
		
		final StringBuilder result = new StringBuilder();
		
		// Both conditions bound the loop: the request can stop it early, and the MAX_WORDS check
		// keeps the index inside the array instead of throwing ArrayIndexOutOfBoundsException.
		for(int i = 0; i < wordsQuantity && i < MAX_WORDS; i++){
			// A delimiter goes in front of every word except the first. Testing the builder length
			// works because no pool entry is empty, so the length is zero only before the first
			// append. If delimiter is null and two or more words are asked for, StringBuilder
			// writes the text "null" between them; with one word the delimiter is never read.
			if(result.length() > 0){
				result.append(delimiter);
			}
			result.append(LOREM_WORDS[i]);
		}
		
		return result.toString();
	}

	/**
	 * Same clamp-and-join scheme as getWords, over the sentence pool. Because sentences carry
	 * their own full stops, getSentences(2, " ") yields "Lorem ipsum dolor sit amet, consectetuer
	 * adipiscing elit. Phasellus erat.", and passing "" glues the sentences together with no
	 * space.
	 */
	public static String getSentences(final int sentencesQuantity, final String delimiter){
		
		final StringBuilder result = new StringBuilder();
		
		// Bounded by both the request and MAX_SENTENCES, so a count of 0 or less skips the loop
		// and returns an empty string.
		for(int i = 0; i < sentencesQuantity && i < MAX_SENTENCES; i++){
			if(result.length() > 0){
				result.append(delimiter);
			}
			result.append(LOREM_SENTENCES[i]);
		}
		
		return result.toString();
	}

	/**
	 * Clamp-and-join over the paragraph pool. getParagraphs(2, "\n\n") returns the first two
	 * paragraphs separated by a blank line. getParagraphs(2, " ") equals getSentences(33, " "),
	 * because those two paragraphs hold exactly the sentence pool's text.
	 */
	public static String getParagraphs(final int paragraphsQuantity, final String delimiter){

		final StringBuilder result = new StringBuilder();

		// The MAX_PARAGRAPHS check keeps the index valid: with 15 entries, a request of 20 stops
		// after index 14.
		for(int i = 0; i < paragraphsQuantity && i < MAX_PARAGRAPHS; i++){
			if(result.length() > 0){
				result.append(delimiter);
			}
			result.append(LOREM_PARAGRAPHS[i]);
		}

		// An empty string, never null, comes back when nothing was appended.
		return result.toString();
	}
	
}
