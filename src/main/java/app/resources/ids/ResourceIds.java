/*
 * Holds fixed tables of int ids, each a public static final int array, plus int constants that
 * give positions inside some of those arrays. A constant named after an array, as ArrayName_attrN,
 * equals N and is meant to be read only together with that array, so
 * Styleable11[Styleable11_attr3] yields 2130969054. The same id often sits at different positions
 * in different arrays, so a position from one array never carries over to another. All members are
 * static and are set once when the class is initialized; there are no methods and no call order to
 * follow.
 */
package app.resources.ids;

/**
 * Declared abstract, so the class itself cannot be created with new; every member is static, so no
 * instance is ever needed.
 */
public abstract class ResourceIds {
  /**
   * Holds 29 values at indices 0 to 28, and no constants name its positions, so positions have to
   * be counted by hand: 2130969201, for example, sits at index 13. Five of the six values of
   * Styleable5 also appear here, but at other positions.
   */
  public static final int[] ViewIndicatorAnimationElement = new int[] { 2130968655, 2130968662, 2130968663, 2130968909, 2130968910, 2130968911, 2130968912, 2130968913, 2130968914, 2130968988, 2130969014, 2130969015, 2130969054, 2130969201, 2130969209, 2130969216, 2130969217, 2130969221, 2130969240, 2130969264, 2130969395, 2130969522, 2130969578, 2130969597, 2130969598, 2130969731, 2130969735, 2130969862, 2130969876 };

  /**
   * Only index 0 is valid, and it holds 16842931. The same value opens LinearLayoutCompat_Layout,
   * Styleable44 and Styleable102, each of which is a separate array object.
   */
  public static final int[] ActionBarLayout = new int[] { 16842931 };

  /**
   * Holds 16843071 at index 0. That value sits at index 11 in Styleable39 and at index 3 in
   * Styleable133, so a position read from one of these arrays does not apply to the others.
   */
  public static final int[] ActionMenuItemView = new int[] { 16843071 };

  /**
   * Zero-length array: length is 0, a loop over it runs no times, and any index, even 0, throws
   * ArrayIndexOutOfBoundsException.
   */
  public static final int[] ActionMenuView = new int[0];

  /**
   * Shares 2130968655, 2130968662, 2130969201, 2130969735 and 2130969876 with
   * ViewIndicatorAnimationElement. Yet 2130969201 is at index 3 here and at index 13 there, and of
   * the two arrays only this one holds 2130968825.
   */
  public static final int[] Styleable5 = new int[] { 2130968655, 2130968662, 2130968825, 2130969201, 2130969735, 2130969876 };

  public static final int[] Styleable6 = new int[] { 2130969086, 2130969246 };

  /**
   * Eight values with no constants. The 16842994 at index 0 here is at index 1 in both
   * Styleable129 and ViewStubCompat.
   */
  public static final int[] Styleable7 = new int[] { 16842994, 2130968738, 2130968741, 2130969383, 2130969384, 2130969518, 2130969675, 2130969683 };

  /**
   * Holds the same six values, in the same order, as StateListDrawable. The two initializers build
   * distinct arrays, so == between them is false while java.util.Arrays.equals is true, and
   * changing an element of one leaves the other as it was.
   */
  public static final int[] AnimatedStateListDrawableCompat = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };

  /**
   * 16843161 sits at index 1 here but at index 0 in Styleable10 and in Styleable125, so no single
   * position constant could serve all three arrays.
   */
  public static final int[] Styleable9 = new int[] { 16842960, 16843161 };

  public static final int[] Styleable10 = new int[] { 16843161, 16843849, 16843850, 16843851 };

  /**
   * Nine values. The constants below name all nine positions, 0 to 8, so Styleable11_attr0 reads
   * 16842964 and Styleable11_attr8 reads 2130969721, the last element.
   */
  public static final int[] Styleable11 = new int[] { 16842964, 16843919, 16844096, 2130969054, 2130969087, 2130969369, 2130969370, 2130969371, 2130969721 };
  /**
   * Each index constant is a compile-time constant, so javac copies its value into every class
   * that uses it. A changed value here takes effect in a caller only after that caller is
   * recompiled.
   */
  public static final int Styleable11_attr0 = 0;
  public static final int Styleable11_attr1 = 1;
  public static final int Styleable11_attr2 = 2;
  public static final int Styleable11_attr3 = 3;
  public static final int Styleable11_attr4 = 4;
  public static final int Styleable11_attr5 = 5;
  public static final int Styleable11_attr6 = 6;
  public static final int Styleable11_attr7 = 7;
  /**
   * The highest valid index of Styleable11, one less than its length of 9. A constant numbered
   * past 8 would read out of bounds.
   */
  public static final int Styleable11_attr8 = 8;

  public static final int[] Styleable12 = new int[] { 2130969712, 2130969713, 2130969717, 2130969718 };

  /**
   * Three values, mapped one to one by Styleable13_attr0 to attr2; Styleable13_attr2 selects
   * 2130969366.
   */
  public static final int[] Styleable13 = new int[] { 2130969364, 2130969365, 2130969366 };
  public static final int Styleable13_attr0 = 0;
  public static final int Styleable13_attr1 = 1;
  public static final int Styleable13_attr2 = 2;

  /**
   * Empty like ActionMenuView, so reading any index throws. It is still a different object from
   * that array, even though both hold nothing.
   */
  public static final int[] Styleable14 = new int[0];

  public static final int[] Styleable15 = new int[] { 16843033, 2130969701, 2130969859, 2130969860 };

  /**
   * The 16843074 at index 0 here sits at index 2 of Styleable127; neither array has constants.
   */
  public static final int[] Styleable16 = new int[] { 16843074, 2130969853, 2130969854, 2130969855 };

  /**
   * The 16842804 at index 0 also opens Styleable18, Styleable30, Styleable87, Styleable114,
   * Styleable115, Styleable134 and Styleable136. The position is 0 in each, but each array is a
   * different object.
   */
  public static final int[] Styleable17 = new int[] { 16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667 };

  /**
   * Holds 22 values with no constants. 2130969179 sits at index 16 here and at index 15 in
   * Styleable131, where Styleable131_attr15 names it, so that constant gives the wrong element if
   * applied to this array.
   */
  public static final int[] Styleable18 = new int[] { 16842804, 2130968648, 2130968649, 2130968650, 2130968651, 2130968652, 2130969030, 2130969031, 2130969032, 2130969033, 2130969035, 2130969036, 2130969037, 2130969038, 2130969058, 2130969143, 2130969179, 2130969188, 2130969293, 2130969375, 2130969784, 2130969834 };

  /**
   * Over a hundred entries, none named by a constant. The two smallest values take indices 0 and
   * 1, so 2130968576 is at index 2. Up to 2130968588 at index 14, the index equals the value minus
   * 2130968574. The run then resumes at 2130968591, which sits at index 15, so that rule stops
   * working there.
   */
  public static final int[] Styleable19 = new int[] { 16842839, 16842926, 2130968576, 2130968577, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968591, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968615, 2130968619, 2130968620, 2130968621, 2130968622, 2130968646, 2130968710, 2130968730, 2130968731, 2130968732, 2130968733, 2130968734, 2130968743, 2130968744, 2130968769, 2130968780, 2130968838, 2130968839, 2130968840, 2130968842, 2130968843, 2130968844, 2130968845, 2130968870, 2130968872, 2130968895, 2130968924, 2130969005, 2130969010, 2130969011, 2130969018, 2130969025, 2130969045, 2130969046, 2130969050, 2130969051, 2130969053, 2130969216, 2130969233, 2130969379, 2130969380, 2130969381, 2130969382, 2130969385, 2130969386, 2130969387, 2130969388, 2130969389, 2130969390, 2130969391, 2130969392, 2130969393, 2130969553, 2130969554, 2130969555, 2130969577, 2130969579, 2130969602, 2130969605, 2130969606, 2130969607, 2130969639, 2130969644, 2130969646, 2130969647, 2130969694, 2130969695, 2130969747, 2130969807, 2130969809, 2130969810, 2130969811, 2130969813, 2130969814, 2130969815, 2130969816, 2130969822, 2130969823, 2130969879, 2130969880, 2130969882, 2130969883, 2130969928, 2130969938, 2130969939, 2130969940, 2130969941, 2130969942, 2130969943, 2130969944, 2130969945, 2130969946, 2130969947 };

  /**
   * Holds 27 values, all named by attr0 to attr26. An index cannot be found by subtracting a base
   * value: 2130968675 to 2130968679 fill indices 2 to 6, but 2130968680 is not in the array, so
   * Styleable20_attr7 reads 2130968681.
   */
  public static final int[] Styleable20 = new int[] { 2130968645, 2130968656, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968681, 2130968682, 2130968683, 2130968684, 2130968685, 2130968686, 2130968687, 2130968688, 2130968689, 2130968690, 2130968691, 2130969218, 2130969219, 2130969292, 2130969455, 2130969459, 2130969530, 2130969532, 2130969926, 2130969927 };
  /**
   * Styleable20_attr0 reads 2130968645, and every constant up to attr26 equals the number in its
   * name.
   */
  public static final int Styleable20_attr0 = 0;
  public static final int Styleable20_attr1 = 1;
  public static final int Styleable20_attr2 = 2;
  public static final int Styleable20_attr3 = 3;
  public static final int Styleable20_attr4 = 4;
  public static final int Styleable20_attr5 = 5;
  public static final int Styleable20_attr6 = 6;
  public static final int Styleable20_attr7 = 7;
  public static final int Styleable20_attr8 = 8;
  public static final int Styleable20_attr9 = 9;
  public static final int Styleable20_attr10 = 10;
  public static final int Styleable20_attr11 = 11;
  public static final int Styleable20_attr12 = 12;
  public static final int Styleable20_attr13 = 13;
  public static final int Styleable20_attr14 = 14;
  public static final int Styleable20_attr15 = 15;
  public static final int Styleable20_attr16 = 16;
  public static final int Styleable20_attr17 = 17;
  public static final int Styleable20_attr18 = 18;
  public static final int Styleable20_attr19 = 19;
  /**
   * Styleable20_attr20 reads 2130969292, the third of the values from 2130969218 upward, which
   * fill indices 18 to 26.
   */
  public static final int Styleable20_attr20 = 20;
  public static final int Styleable20_attr21 = 21;
  public static final int Styleable20_attr22 = 22;
  public static final int Styleable20_attr23 = 23;
  public static final int Styleable20_attr24 = 24;
  public static final int Styleable20_attr25 = 25;
  /**
   * The last valid index of Styleable20, holding 2130969927.
   */
  public static final int Styleable20_attr26 = 26;

  /**
   * Nine values with no constants. The 2130969891 at index 6 here sits at index 21 of
   * Styleable119.
   */
  public static final int[] Styleable21 = new int[] { 16843065, 2130969206, 2130969241, 2130969469, 2130969664, 2130969666, 2130969891, 2130969894, 2130969899 };

  /**
   * Holds 17 values. 2130969054 is at index 2 here, one of several positions it takes across these
   * tables: 3 in Styleable11, 1 in Styleable48 and 0 in Styleable47.
   */
  public static final int[] Styleable22 = new int[] { 2130968617, 2130968664, 2130969054, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969210, 2130969465, 2130969521, 2130969545, 2130969547, 2130969548, 2130969613 };

  /**
   * Ends with 2130969650 and 2130969658 at indices 3 and 4. The same adjacent pair sits at indices
   * 0 and 1 in Styleable84, 8 and 9 in Styleable121, and 62 and 63 in Styleable133.
   */
  public static final int[] Styleable23 = new int[] { 16843072, 2130968901, 2130969258, 2130969650, 2130969658 };

  /**
   * Holds 24 values. The constants cover indices 0 to 21 and 23, so Styleable24_attr21 reads
   * 2130969650 and Styleable24_attr23 reads 2130969663.
   */
  public static final int[] Styleable24 = new int[] { 16843039, 16843040, 16843840, 2130968664, 2130968698, 2130968699, 2130968700, 2130968701, 2130968702, 2130968704, 2130968705, 2130968706, 2130968707, 2130969196, 2130969402, 2130969403, 2130969404, 2130969545, 2130969547, 2130969548, 2130969552, 2130969650, 2130969658, 2130969663 };
  public static final int Styleable24_attr0 = 0;
  public static final int Styleable24_attr1 = 1;
  public static final int Styleable24_attr2 = 2;
  public static final int Styleable24_attr3 = 3;
  public static final int Styleable24_attr4 = 4;
  public static final int Styleable24_attr5 = 5;
  public static final int Styleable24_attr6 = 6;
  public static final int Styleable24_attr7 = 7;
  public static final int Styleable24_attr8 = 8;
  public static final int Styleable24_attr9 = 9;
  public static final int Styleable24_attr10 = 10;
  public static final int Styleable24_attr11 = 11;
  public static final int Styleable24_attr12 = 12;
  public static final int Styleable24_attr13 = 13;
  public static final int Styleable24_attr14 = 14;
  public static final int Styleable24_attr15 = 15;
  public static final int Styleable24_attr16 = 16;
  public static final int Styleable24_attr17 = 17;
  public static final int Styleable24_attr18 = 18;
  public static final int Styleable24_attr19 = 19;
  public static final int Styleable24_attr20 = 20;
  public static final int Styleable24_attr21 = 21;
  /**
   * No constant in this class names index 22, which holds 2130969658, so this one goes straight
   * from attr21 to the last element.
   */
  public static final int Styleable24_attr23 = 23;

  public static final int[] Styleable25 = new int[] { 2130968626 };

  public static final int[] Styleable26 = new int[] { 2130969601, 2130969661 };

  /**
   * Holds 13 values. Its tail, 2130968915, 2130968916, 2130968918, 2130968919 and 2130968921 at
   * indices 8 to 12, is a subset of the seven consecutive values 2130968915 to 2130968921 that
   * Styleable117 keeps at indices 0 to 6.
   */
  public static final int[] Styleable27 = new int[] { 16843071, 16843072, 2130968754, 2130968755, 2130968756, 2130968758, 2130968759, 2130968760, 2130968915, 2130968916, 2130968918, 2130968919, 2130968921 };

  /**
   * A single value with one constant: Styleable28[Styleable28_attr0] is 2130968762, and index 1
   * would already be out of bounds.
   */
  public static final int[] Styleable28 = new int[] { 2130968762 };
  public static final int Styleable28_attr0 = 0;

  public static final int[] Styleable29 = new int[] { 16843016, 2130968766, 2130968767, 2130968768 };

  /**
   * Holds 42 values, with constants for indices 0 to 37 and 39 to 41. Styleable30_attr37 reads
   * 2130969650 and Styleable30_attr39 reads 2130969669.
   */
  public static final int[] Styleable30 = new int[] { 16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968772, 2130968773, 2130968777, 2130968778, 2130968781, 2130968782, 2130968783, 2130968785, 2130968786, 2130968787, 2130968788, 2130968789, 2130968790, 2130968791, 2130968796, 2130968797, 2130968798, 2130968800, 2130968818, 2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130968824, 2130969073, 2130969207, 2130969222, 2130969227, 2130969615, 2130969650, 2130969658, 2130969669, 2130969825, 2130969835 };
  /**
   * Indices 0 to 6 hold the seven smaller values, 16842804 to 16843237, so attr7 is the first
   * constant to reach 2130968772.
   */
  public static final int Styleable30_attr0 = 0;
  public static final int Styleable30_attr1 = 1;
  public static final int Styleable30_attr2 = 2;
  public static final int Styleable30_attr3 = 3;
  public static final int Styleable30_attr4 = 4;
  public static final int Styleable30_attr5 = 5;
  public static final int Styleable30_attr6 = 6;
  public static final int Styleable30_attr7 = 7;
  public static final int Styleable30_attr8 = 8;
  public static final int Styleable30_attr9 = 9;
  public static final int Styleable30_attr10 = 10;
  public static final int Styleable30_attr11 = 11;
  public static final int Styleable30_attr12 = 12;
  public static final int Styleable30_attr13 = 13;
  public static final int Styleable30_attr14 = 14;
  public static final int Styleable30_attr15 = 15;
  public static final int Styleable30_attr16 = 16;
  public static final int Styleable30_attr17 = 17;
  public static final int Styleable30_attr18 = 18;
  public static final int Styleable30_attr19 = 19;
  public static final int Styleable30_attr20 = 20;
  public static final int Styleable30_attr21 = 21;
  public static final int Styleable30_attr22 = 22;
  public static final int Styleable30_attr23 = 23;
  public static final int Styleable30_attr24 = 24;
  public static final int Styleable30_attr25 = 25;
  public static final int Styleable30_attr26 = 26;
  public static final int Styleable30_attr27 = 27;
  public static final int Styleable30_attr28 = 28;
  public static final int Styleable30_attr29 = 29;
  public static final int Styleable30_attr30 = 30;
  public static final int Styleable30_attr31 = 31;
  public static final int Styleable30_attr32 = 32;
  public static final int Styleable30_attr33 = 33;
  public static final int Styleable30_attr34 = 34;
  public static final int Styleable30_attr35 = 35;
  public static final int Styleable30_attr36 = 36;
  public static final int Styleable30_attr37 = 37;
  /**
   * No constant names index 38, which holds 2130969658; attr39 follows attr37 directly.
   */
  public static final int Styleable30_attr39 = 39;
  public static final int Styleable30_attr40 = 40;
  public static final int Styleable30_attr41 = 41;

  /**
   * Shares 2130969648 and 2130969686 with Styleable76. They sit at indices 4 and 6 here, but at 2
   * and 3 there, where Styleable76_attr2 and attr3 name them.
   */
  public static final int[] Styleable31 = new int[] { 2130968771, 2130968792, 2130968793, 2130968794, 2130969648, 2130969684, 2130969686 };

  public static final int[] Styleable32 = new int[] { 2130969242, 2130969244, 2130969245 };

  /**
   * Two values: Styleable33_attr0 reads 2130968813 and Styleable33_attr1 reads 2130968816.
   */
  public static final int[] Styleable33 = new int[] { 2130968813, 2130968816 };
  public static final int Styleable33_attr0 = 0;
  public static final int Styleable33_attr1 = 1;

  /**
   * Styleable34_attr1 and Styleable108_attr0 reach the same value, 2130969433, through different
   * arrays and different indices.
   */
  public static final int[] Styleable34 = new int[] { 2130968814, 2130969433, 2130969649 };
  public static final int Styleable34_attr0 = 0;
  public static final int Styleable34_attr1 = 1;
  public static final int Styleable34_attr2 = 2;

  /**
   * Holds 24 values with no constants. The eight consecutive values 2130969089 to 2130969096
   * occupy indices 4 to 11.
   */
  public static final int[] Styleable35 = new int[] { 2130968829, 2130968830, 2130968831, 2130968922, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969096, 2130969104, 2130969190, 2130969458, 2130969632, 2130969634, 2130969722, 2130969862, 2130969864, 2130969865, 2130969872, 2130969875, 2130969878 };

  public static final int[] Styleable36 = new int[] { 2130969307, 2130969308 };

  /**
   * The 16843173 at index 0 here also opens Styleable59 and sits at index 2 of Styleable99.
   */
  public static final int[] Styleable37 = new int[] { 16843173, 16843551, 16844359, 2130968627, 2130969288 };

  public static final int[] Styleable38 = new int[] { 16843015, 2130968735, 2130968745, 2130968746 };

  /**
   * Over a hundred values with no constants. 16843551 is at index 13 here, but Styleable42 places
   * 16843189 and 16843190 before it, which pushes it to index 15, so the positions of the two
   * arrays drift apart from that point on.
   */
  public static final int[] Styleable39 = new int[] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968636, 2130968693, 2130968694, 2130968695, 2130968764, 2130968905, 2130969029, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969512, 2130969513, 2130969561, 2130969570, 2130969903, 2130969905, 2130969929 };

  /**
   * The long run from 2130969309 to 2130969359 here passes over 2130969351, as the matching runs
   * in Styleable39 and Styleable42 do. That value is held by Styleable44 instead.
   */
  public static final int[] Styleable40 = new int[] { 16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968693, 2130968694, 2130968695, 2130968764, 2130968902, 2130968905, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969300, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969362 };

  public static final int[] Styleable41 = new int[] { 2130968907, 2130969575 };

  /**
   * Compared with Styleable39, this array adds 16843189, 16843190 and 2130969004, and it ends at
   * 2130969905 rather than at 2130969929. Any position past index 12 therefore differs between the
   * two.
   */
  public static final int[] Styleable42 = new int[] { 16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968636, 2130968693, 2130968694, 2130968695, 2130968764, 2130968905, 2130969004, 2130969029, 2130969159, 2130969160, 2130969161, 2130969162, 2130969163, 2130969164, 2130969165, 2130969166, 2130969167, 2130969168, 2130969169, 2130969170, 2130969171, 2130969173, 2130969174, 2130969175, 2130969176, 2130969177, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969512, 2130969513, 2130969561, 2130969570, 2130969903, 2130969905 };

  public static final int[] Styleable43 = new int[] { 2130969287, 2130969720 };

  /**
   * The 2130969351 at index 4 is the value that the long runs of Styleable39, Styleable40,
   * Styleable42 and Styleable67 skip.
   */
  public static final int[] Styleable44 = new int[] { 16842931, 2130969303, 2130969304, 2130969305, 2130969351, 2130969360, 2130969361 };

  /**
   * Holds nine values: 2130968982 to 2130968987 at indices 1 to 6, then 2130968989 and 2130968990.
   * 2130968988 sits instead at index 9 of ViewIndicatorAnimationElement.
   */
  public static final int[] Styleable45 = new int[] { 2130968644, 2130968982, 2130968983, 2130968984, 2130968985, 2130968986, 2130968987, 2130968989, 2130968990 };

  public static final int[] Styleable46 = new int[] { 2130968642, 2130968643, 2130968692, 2130968837, 2130969034, 2130969195, 2130969693, 2130969837 };

  /**
   * A single value, 2130969054, at index 0, with no constant naming it.
   */
  public static final int[] Styleable47 = new int[] { 2130969054 };

  /**
   * Seven values. Constants name index 0 and indices 2 to 6, while index 1, which holds
   * 2130969054, has none; Styleable48_attr2 reads 2130969097.
   */
  public static final int[] Styleable48 = new int[] { 2130968828, 2130969054, 2130969097, 2130969098, 2130969207, 2130969669, 2130969676 };
  public static final int Styleable48_attr0 = 0;
  public static final int Styleable48_attr2 = 2;
  public static final int Styleable48_attr3 = 3;
  public static final int Styleable48_attr4 = 4;
  public static final int Styleable48_attr5 = 5;
  public static final int Styleable48_attr6 = 6;

  /**
   * Styleable49_attr0 and Styleable51_attr0 both equal 0 and select the same value, 2130968696,
   * from two distinct arrays. Styleable49_attr1 reads 2130968697.
   */
  public static final int[] Styleable49 = new int[] { 2130968696, 2130968697 };
  public static final int Styleable49_attr0 = 0;
  public static final int Styleable49_attr1 = 1;

  /**
   * Holds 17 values with no constants. The 16842766 at index 0 also opens Styleable76,
   * Styleable90, Styleable119 and Styleable133, and sits at index 1 in Styleable91.
   */
  public static final int[] Styleable50 = new int[] { 16842766, 2130968664, 2130968665, 2130968709, 2130969054, 2130969073, 2130969112, 2130969113, 2130969207, 2130969220, 2130969457, 2130969595, 2130969615, 2130969650, 2130969658, 2130969669, 2130969920 };

  public static final int[] Styleable51 = new int[] { 2130968696 };
  public static final int Styleable51_attr0 = 0;

  public static final int[] Styleable52 = new int[] { 2130969275, 2130969377 };

  /**
   * Seven consecutive values, 2130969180 to 2130969186, so here the index equals the value minus
   * 2130969180.
   */
  public static final int[] Styleable53 = new int[] { 2130969180, 2130969181, 2130969182, 2130969183, 2130969184, 2130969185, 2130969186 };

  /**
   * Holds 10 values. 2130969187 to 2130969189 at indices 6 to 8 continue right after the values of
   * Styleable53, and 2130969188 recurs in Styleable18 and Styleable131.
   */
  public static final int[] Styleable54 = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130969178, 2130969187, 2130969188, 2130969189, 2130969910 };

  /**
   * Three values, all named; Styleable55_attr2 reads 2130969192.
   */
  public static final int[] Styleable55 = new int[] { 16843017, 16843264, 2130969192 };
  public static final int Styleable55_attr0 = 0;
  public static final int Styleable55_attr1 = 1;
  public static final int Styleable55_attr2 = 2;

  /**
   * Differs from Styleable57 only by the 16842960 at index 1 here. That extra value moves 16842961
   * from index 1 in Styleable57 to index 2 in this array.
   */
  public static final int[] Styleable56 = new int[] { 16842755, 16842960, 16842961 };

  public static final int[] Styleable57 = new int[] { 16842755, 16842961 };

  public static final int[] Styleable58 = new int[] { 16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051 };

  public static final int[] Styleable59 = new int[] { 16843173, 16844052 };

  public static final int[] Styleable60 = new int[] { 2130968629, 2130968729, 2130968923, 2130968977, 2130969543, 2130969628, 2130969629, 2130969630, 2130969931 };

  /**
   * Eight values. 2130969402 to 2130969404, 2130969545, 2130969547, 2130969548 and 2130969552 also
   * appear in Styleable24 at indices 14 to 20, but the 2130969550 at index 6 here does not.
   */
  public static final int[] Styleable61 = new int[] { 2130969402, 2130969403, 2130969404, 2130969545, 2130969547, 2130969548, 2130969550, 2130969552 };

  /**
   * Holds 18 values. Indices 1 to 11, 16843552 through 16843840, hold the same eleven values that
   * make up the whole of Styleable137, each one position higher.
   */
  public static final int[] Styleable62 = new int[] { 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968981, 2130969194, 2130969512, 2130969514, 2130969903, 2130969905 };

  /**
   * Holds 20 values and shares its first 16 with Styleable65. The last four are offset by one, so
   * 2130969933 is at index 16 here and at index 17 in Styleable65.
   */
  public static final int[] Styleable63 = new int[] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968981, 2130969194, 2130969512, 2130969514, 2130969903, 2130969905, 2130969933, 2130969934, 2130969935, 2130969936 };

  public static final int[] Styleable64 = new int[] { 2130968981, 2130969029, 2130969194, 2130969285, 2130969514, 2130969561, 2130969564, 2130969565, 2130969566, 2130969567, 2130969687, 2130969903 };

  /**
   * Holds 2130969932 at index 16, where Styleable63 has 2130969933, and holds no 2130969936.
   * Despite their equal lengths, the two arrays are not interchangeable.
   */
  public static final int[] Styleable65 = new int[] { 16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968981, 2130969194, 2130969512, 2130969514, 2130969903, 2130969905, 2130969932, 2130969933, 2130969934, 2130969935 };

  public static final int[] Styleable66 = new int[] { 2130969194, 2130969514, 2130969515, 2130969516, 2130969533, 2130969535, 2130969536, 2130969907, 2130969908, 2130969909 };

  /**
   * The run from 2130969309 upward passes over both 2130969340 and 2130969351. The first of these
   * sits at index 2 of Styleable107, the second at index 4 of Styleable44.
   */
  public static final int[] Styleable67 = new int[] { 16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968693, 2130968694, 2130968695, 2130968764, 2130968905, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969314, 2130969315, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969321, 2130969322, 2130969323, 2130969324, 2130969325, 2130969326, 2130969327, 2130969328, 2130969329, 2130969330, 2130969331, 2130969332, 2130969333, 2130969334, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969341, 2130969342, 2130969343, 2130969344, 2130969345, 2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969456, 2130969462, 2130969468, 2130969473 };

  public static final int[] Styleable68 = new int[] { 16842927, 16842948, 16843046, 16843047, 16843048, 2130969015, 2130969023, 2130969463, 2130969667 };

  /**
   * Four values. Index 0, 16842931, equals the sole element of ActionBarLayout, and 16842996 and
   * 16842997 at indices 1 and 2 sit at indices 3 and 4 of Styleable39.
   */
  public static final int[] LinearLayoutCompat_Layout = new int[] { 16842931, 16842996, 16842997, 16843137 };

  public static final int[] Styleable70 = new int[] { 2130969239, 2130969243 };

  public static final int[] Styleable71 = new int[] { 16843436, 16843437 };

  /**
   * Five values, all named. attr0 to attr3 read the consecutive values 2130968657 to 2130968660,
   * and attr4 jumps to 2130968664.
   */
  public static final int[] Styleable72 = new int[] { 2130968657, 2130968658, 2130968659, 2130968660, 2130968664 };
  public static final int Styleable72_attr0 = 0;
  public static final int Styleable72_attr1 = 1;
  public static final int Styleable72_attr2 = 2;
  public static final int Styleable72_attr3 = 3;
  /**
   * Selects 2130968664, a value found at index 1 in Styleable22, index 3 in Styleable24 and index
   * 6 in Styleable75.
   */
  public static final int Styleable72_attr4 = 4;

  /**
   * Six consecutive values, 2130969405 to 2130969410, with no constants; the index equals the
   * value minus 2130969405.
   */
  public static final int[] Styleable73 = new int[] { 2130969405, 2130969406, 2130969407, 2130969408, 2130969409, 2130969410 };

  /**
   * Seven values, all named. Styleable74_attr2 reads 2130969044, and attr3 to attr6 read the
   * consecutive values 2130969679 to 2130969682.
   */
  public static final int[] Styleable74 = new int[] { 16843296, 16843916, 2130969044, 2130969679, 2130969680, 2130969681, 2130969682 };
  public static final int Styleable74_attr0 = 0;
  public static final int Styleable74_attr1 = 1;
  public static final int Styleable74_attr2 = 2;
  public static final int Styleable74_attr3 = 3;
  public static final int Styleable74_attr4 = 4;
  public static final int Styleable74_attr5 = 5;
  public static final int Styleable74_attr6 = 6;

  /**
   * Holds 22 values, with constants for indices 0 to 16 and 19 to 21. Indices 1 to 4 hold 16843191
   * to 16843194, the same four values Styleable78 keeps at 0 to 3, so Styleable75_attr1 and
   * Styleable78_attr0 select equal values.
   */
  public static final int[] Styleable75 = new int[] { 16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968664, 2130968665, 2130968932, 2130969054, 2130969221, 2130969223, 2130969224, 2130969225, 2130969228, 2130969229, 2130969615, 2130969650, 2130969658, 2130969723, 2130969724, 2130969877 };
  public static final int Styleable75_attr0 = 0;
  public static final int Styleable75_attr1 = 1;
  public static final int Styleable75_attr2 = 2;
  public static final int Styleable75_attr3 = 3;
  public static final int Styleable75_attr4 = 4;
  public static final int Styleable75_attr5 = 5;
  public static final int Styleable75_attr6 = 6;
  public static final int Styleable75_attr7 = 7;
  public static final int Styleable75_attr8 = 8;
  public static final int Styleable75_attr9 = 9;
  public static final int Styleable75_attr10 = 10;
  public static final int Styleable75_attr11 = 11;
  public static final int Styleable75_attr12 = 12;
  public static final int Styleable75_attr13 = 13;
  public static final int Styleable75_attr14 = 14;
  public static final int Styleable75_attr15 = 15;
  public static final int Styleable75_attr16 = 16;
  /**
   * No constant names indices 17 and 18, which hold 2130969650 and 2130969658; Styleable75_attr19
   * reads 2130969723.
   */
  public static final int Styleable75_attr19 = 19;
  public static final int Styleable75_attr20 = 20;
  public static final int Styleable75_attr21 = 21;

  /**
   * Four values, all named: Styleable76_attr0 reads 16842766 and Styleable76_attr1 reads
   * 2130968770.
   */
  public static final int[] Styleable76 = new int[] { 16842766, 2130968770, 2130969648, 2130969686 };
  public static final int Styleable76_attr0 = 0;
  public static final int Styleable76_attr1 = 1;
  public static final int Styleable76_attr2 = 2;
  public static final int Styleable76_attr3 = 3;

  /**
   * Holds 11 values. Constants name indices 1 to 5 and 7 to 10, leaving index 0 (16843277) and
   * index 6 (2130969529) without one. Styleable77_attr7 reads 2130969604, and attr8 to attr10 read
   * 2130969961 to 2130969963.
   */
  public static final int[] Styleable77 = new int[] { 16843277, 2130968664, 2130968991, 2130968992, 2130968993, 2130968994, 2130969529, 2130969604, 2130969961, 2130969962, 2130969963 };
  public static final int Styleable77_attr1 = 1;
  public static final int Styleable77_attr2 = 2;
  public static final int Styleable77_attr3 = 3;
  public static final int Styleable77_attr4 = 4;
  public static final int Styleable77_attr5 = 5;
  public static final int Styleable77_attr7 = 7;
  public static final int Styleable77_attr8 = 8;
  public static final int Styleable77_attr9 = 9;
  public static final int Styleable77_attr10 = 10;

  /**
   * Ten values, all named. Styleable78_attr4 reads 2130969256 and Styleable78_attr9 reads
   * 2130969282; the latter also sits at index 13 of Styleable100 and index 26 of Styleable102.
   */
  public static final int[] Styleable78 = new int[] { 16843191, 16843192, 16843193, 16843194, 2130969256, 2130969268, 2130969269, 2130969276, 2130969277, 2130969282 };
  public static final int Styleable78_attr0 = 0;
  public static final int Styleable78_attr1 = 1;
  public static final int Styleable78_attr2 = 2;
  public static final int Styleable78_attr3 = 3;
  public static final int Styleable78_attr4 = 4;
  public static final int Styleable78_attr5 = 5;
  public static final int Styleable78_attr6 = 6;
  public static final int Styleable78_attr7 = 7;
  public static final int Styleable78_attr8 = 8;
  public static final int Styleable78_attr9 = 9;

  /**
   * Holds 13 values with no constants. It ends with 2130969723 and 2130969724, the values
   * Styleable75_attr19 and attr20 select from their own array.
   */
  public static final int[] Styleable79 = new int[] { 16843237, 2130968757, 2130968772, 2130968774, 2130968775, 2130968776, 2130968777, 2130969615, 2130969650, 2130969658, 2130969714, 2130969723, 2130969724 };

  /**
   * Holds 11 values, with constants for indices 0 to 4 and 6 to 10. Index 5 holds 2130968745, the
   * value Styleable83_attr0 selects from Styleable83, and Styleable80_attr10 and Styleable83_attr1
   * both reach 2130969922.
   */
  public static final int[] Styleable80 = new int[] { 16843015, 2130968735, 2130968737, 2130968739, 2130968740, 2130968745, 2130968763, 2130968779, 2130969076, 2130969083, 2130969922 };
  public static final int Styleable80_attr0 = 0;
  public static final int Styleable80_attr1 = 1;
  public static final int Styleable80_attr2 = 2;
  public static final int Styleable80_attr3 = 3;
  public static final int Styleable80_attr4 = 4;
  /**
   * Goes from attr4 straight to attr6; Styleable80_attr6 reads 2130968763.
   */
  public static final int Styleable80_attr6 = 6;
  public static final int Styleable80_attr7 = 7;
  public static final int Styleable80_attr8 = 8;
  public static final int Styleable80_attr9 = 9;
  public static final int Styleable80_attr10 = 10;

  public static final int[] Styleable81 = new int[] { 2130969715, 2130969716 };

  public static final int[] Styleable82 = new int[] { 2130969016, 2130969019, 2130969020, 2130969024, 2130969294 };

  public static final int[] Styleable83 = new int[] { 2130968745, 2130969922 };
  public static final int Styleable83_attr0 = 0;
  public static final int Styleable83_attr1 = 1;

  /**
   * The pair sits here at indices 0 and 1, while Styleable121_attr8 and attr9 select the same two
   * values at indices 8 and 9.
   */
  public static final int[] Styleable84 = new int[] { 2130969650, 2130969658 };
  public static final int Styleable84_attr0 = 0;
  public static final int Styleable84_attr1 = 1;

  public static final int[] Styleable85 = new int[] { 2130969840, 2130969841, 2130969842, 2130969843, 2130969895, 2130969896, 2130969897 };

  /**
   * Differs from Styleable87 only at index 0 (16843958 here, 16842804 there). The attr1 and attr2
   * constants of both arrays therefore pick the same values, 16844159 and 2130969375.
   */
  public static final int[] Styleable86 = new int[] { 16843958, 16844159, 2130969375 };
  public static final int Styleable86_attr0 = 0;
  public static final int Styleable86_attr1 = 1;
  public static final int Styleable86_attr2 = 2;

  public static final int[] Styleable87 = new int[] { 16842804, 16844159, 2130969375 };
  public static final int Styleable87_attr0 = 0;
  public static final int Styleable87_attr1 = 1;
  public static final int Styleable87_attr2 = 2;

  public static final int[] Styleable88 = new int[] { 2130968664, 2130968815, 2130969286 };

  /**
   * Five values, all named; Styleable89_attr3 reads 2130969732.
   */
  public static final int[] Styleable89 = new int[] { 2130969396, 2130969398, 2130969521, 2130969732, 2130969863 };
  public static final int Styleable89_attr0 = 0;
  public static final int Styleable89_attr1 = 1;
  public static final int Styleable89_attr2 = 2;
  public static final int Styleable89_attr3 = 3;
  public static final int Styleable89_attr4 = 4;

  /**
   * Six values. 16842766, 16842960, 16843156, 16843230 and 16843231 also appear in Styleable91, at
   * indices 1, 2, 4, 5 and 6, but the 16843232 at index 5 here does not.
   */
  public static final int[] Styleable90 = new int[] { 16842766, 16842960, 16843156, 16843230, 16843231, 16843232 };

  public static final int[] Styleable91 = new int[] { 16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968610, 2130968612, 2130968628, 2130968908, 2130969228, 2130969229, 2130969531, 2130969665, 2130969885 };

  public static final int[] Styleable92 = new int[] { 16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969594, 2130969725 };

  /**
   * Six consecutive values, 2130969474 to 2130969479, with no constants.
   */
  public static final int[] Styleable93 = new int[] { 2130969474, 2130969475, 2130969476, 2130969477, 2130969478, 2130969479 };

  public static final int[] Styleable94 = new int[] { 2130968636, 2130969029, 2130969511, 2130969513, 2130969561, 2130969903 };

  public static final int[] Styleable95 = new int[] { 2130969534, 2130969537 };

  public static final int[] Styleable96 = new int[] { 2130968639, 2130968978, 2130969300, 2130969480, 2130969512, 2130969671 };

  public static final int[] Styleable97 = new int[] { 2130968995, 2130969301 };

  public static final int[] Styleable98 = new int[] { 2130969781, 2130969782, 2130969783 };

  public static final int[] Styleable99 = new int[] { 16843093, 16843097, 16843173, 2130969401, 2130969650 };

  public static final int[] Styleable100 = new int[] { 2130968613, 2130968664, 2130969054, 2130969254, 2130969255, 2130969260, 2130969261, 2130969265, 2130969266, 2130969267, 2130969279, 2130969280, 2130969281, 2130969282, 2130969291, 2130969464 };

  public static final int[] Styleable101 = new int[] { 2130969200, 2130969263, 2130969466, 2130969545, 2130969550, 2130969552, 2130969650, 2130969658 };

  /**
   * Holds 36 values, with constants for indices 1 to 28 and 31 to 35. Index 0 holds 16842931, as
   * in ActionBarLayout, and indices 29 and 30 hold 2130969650 and 2130969658; none of these three
   * positions has a constant here.
   */
  public static final int[] Styleable102 = new int[] { 16842931, 16842964, 16842973, 16843039, 2130968712, 2130969019, 2130969020, 2130969041, 2130969054, 2130969200, 2130969255, 2130969257, 2130969259, 2130969260, 2130969261, 2130969262, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969278, 2130969280, 2130969282, 2130969283, 2130969464, 2130969650, 2130969658, 2130969726, 2130969727, 2130969728, 2130969729, 2130969886 };
  /**
   * Styleable102_attr1 reads 16842964, the first named position, and Styleable102_attr8 reads
   * 2130969054.
   */
  public static final int Styleable102_attr1 = 1;
  public static final int Styleable102_attr2 = 2;
  public static final int Styleable102_attr3 = 3;
  public static final int Styleable102_attr4 = 4;
  public static final int Styleable102_attr5 = 5;
  public static final int Styleable102_attr6 = 6;
  public static final int Styleable102_attr7 = 7;
  public static final int Styleable102_attr8 = 8;
  public static final int Styleable102_attr9 = 9;
  public static final int Styleable102_attr10 = 10;
  public static final int Styleable102_attr11 = 11;
  public static final int Styleable102_attr12 = 12;
  public static final int Styleable102_attr13 = 13;
  public static final int Styleable102_attr14 = 14;
  public static final int Styleable102_attr15 = 15;
  public static final int Styleable102_attr16 = 16;
  public static final int Styleable102_attr17 = 17;
  public static final int Styleable102_attr18 = 18;
  public static final int Styleable102_attr19 = 19;
  public static final int Styleable102_attr20 = 20;
  public static final int Styleable102_attr21 = 21;
  public static final int Styleable102_attr22 = 22;
  public static final int Styleable102_attr23 = 23;
  public static final int Styleable102_attr24 = 24;
  public static final int Styleable102_attr25 = 25;
  public static final int Styleable102_attr26 = 26;
  public static final int Styleable102_attr27 = 27;
  public static final int Styleable102_attr28 = 28;
  /**
   * Goes from attr28, which reads 2130969464, straight to attr31, which reads 2130969726.
   */
  public static final int Styleable102_attr31 = 31;
  public static final int Styleable102_attr32 = 32;
  public static final int Styleable102_attr33 = 33;
  public static final int Styleable102_attr34 = 34;
  /**
   * The last valid index, 35, holding 2130969886, since the array length is 36.
   */
  public static final int Styleable102_attr35 = 35;

  public static final int[] Styleable103 = new int[] { 2130968810, 2130969780 };

  public static final int[] Styleable104 = new int[] { 2130969026, 2130969027, 2130969028, 2130969372, 2130969452, 2130969461, 2130969517, 2130969527, 2130969538, 2130969887, 2130969888, 2130969889 };

  public static final int[] Styleable105 = new int[] { 16843126, 16843465, 2130969542 };

  public static final int[] Styleable106 = new int[] { 2130969711 };

  public static final int[] Styleable107 = new int[] { 16842972, 16843551, 2130969340, 2130969512, 2130969929 };

  public static final int[] Styleable108 = new int[] { 2130969433 };
  public static final int Styleable108_attr0 = 0;

  public static final int[] Styleable109 = new int[] { 2130969470, 2130969925 };

  public static final int[] Styleable110 = new int[] { 2130969544, 2130969551 };

  /**
   * Holds 12 values, but only index 0 is named. Styleable111_attr0 reads 16842948, and every other
   * position, such as 2130969116 at index 3, has no constant.
   */
  public static final int[] Styleable111 = new int[] { 16842948, 16842987, 16842993, 2130969116, 2130969117, 2130969118, 2130969119, 2130969120, 2130969302, 2130969614, 2130969692, 2130969702 };
  public static final int Styleable111_attr0 = 0;

  /**
   * A single named element: Styleable112_attr0 reads 2130969248, and index 1 is out of bounds.
   */
  public static final int[] Styleable112 = new int[] { 2130969248 };
  public static final int Styleable112_attr0 = 0;

  /**
   * A single named element: Styleable113_attr0 reads 2130968703.
   */
  public static final int[] Styleable113 = new int[] { 2130968703 };
  public static final int Styleable113_attr0 = 0;

  /**
   * Holds 13 values with no constants; 2130969723 and 2130969724 sit side by side at indices 10
   * and 11.
   */
  public static final int[] Styleable114 = new int[] { 16842804, 16843087, 16843088, 2130968664, 2130968996, 2130968998, 2130969054, 2130969191, 2130969208, 2130969521, 2130969723, 2130969724, 2130969861 };

  /**
   * Holds 29 values with no constants. 16843087 sits at index 3 here and at index 1 in
   * Styleable114.
   */
  public static final int[] Styleable115 = new int[] { 16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968634, 2130968635, 2130968647, 2130968654, 2130968664, 2130968818, 2130968900, 2130968997, 2130969197, 2130969200, 2130969208, 2130969230, 2130969299, 2130969599, 2130969600, 2130969636, 2130969637, 2130969638, 2130969730, 2130969739, 2130969921, 2130969930 };

  /**
   * Ten values, all named. 2130968927 to 2130968931 fill attr0 to attr4, but 2130968932 is not in
   * this array (it is at index 8 of Styleable75), so Styleable116_attr5 reads 2130968933.
   */
  public static final int[] Styleable116 = new int[] { 2130968927, 2130968928, 2130968929, 2130968930, 2130968931, 2130968933, 2130968934, 2130968935, 2130968936, 2130968937 };
  public static final int Styleable116_attr0 = 0;
  public static final int Styleable116_attr1 = 1;
  public static final int Styleable116_attr2 = 2;
  public static final int Styleable116_attr3 = 3;
  public static final int Styleable116_attr4 = 4;
  public static final int Styleable116_attr5 = 5;
  public static final int Styleable116_attr6 = 6;
  public static final int Styleable116_attr7 = 7;
  public static final int Styleable116_attr8 = 8;
  public static final int Styleable116_attr9 = 9;

  public static final int[] Styleable117 = new int[] { 2130968915, 2130968916, 2130968917, 2130968918, 2130968919, 2130968920, 2130968921, 2130969650, 2130969658, 2130969723, 2130969724 };

  /**
   * Eight values, with constants only for indices 2 to 6. Styleable118_attr2 reads 16843840, attr3
   * reads 2130968664 and attr6 reads 2130969650; indices 0, 1 and 7 have no constant.
   */
  public static final int[] Styleable118 = new int[] { 16843039, 16843040, 16843840, 2130968664, 2130968698, 2130968926, 2130969650, 2130969658 };
  public static final int Styleable118_attr2 = 2;
  public static final int Styleable118_attr3 = 3;
  public static final int Styleable118_attr4 = 4;
  public static final int Styleable118_attr5 = 5;
  public static final int Styleable118_attr6 = 6;

  public static final int[] Styleable119 = new int[] { 16842766, 16842788, 16843078, 16843486, 16843487, 2130969198, 2130969199, 2130969289, 2130969290, 2130969472, 2130969838, 2130969839, 2130969844, 2130969845, 2130969846, 2130969850, 2130969851, 2130969852, 2130969856, 2130969857, 2130969858, 2130969891, 2130969892, 2130969893, 2130969898 };

  public static final int[] Styleable120 = new int[] { 2130969689, 2130969690, 2130969691 };

  /**
   * Ten values, all named. Styleable121_attr6 reads 2130969054, and attr9, the last, reads
   * 2130969658.
   */
  public static final int[] Styleable121 = new int[] { 16843039, 2130968611, 2130968637, 2130968661, 2130968664, 2130968665, 2130969054, 2130969453, 2130969650, 2130969658 };
  public static final int Styleable121_attr0 = 0;
  public static final int Styleable121_attr1 = 1;
  public static final int Styleable121_attr2 = 2;
  public static final int Styleable121_attr3 = 3;
  public static final int Styleable121_attr4 = 4;
  public static final int Styleable121_attr5 = 5;
  public static final int Styleable121_attr6 = 6;
  public static final int Styleable121_attr7 = 7;
  public static final int Styleable121_attr8 = 8;
  public static final int Styleable121_attr9 = 9;

  /**
   * The 2130969578 at index 4 also sits at index 22 of ViewIndicatorAnimationElement and index 17
   * of Styleable135.
   */
  public static final int[] Styleable122 = new int[] { 16842930, 16843126, 16843131, 16843362, 2130969578 };

  /**
   * The 2130968906 at index 1 here is at index 0 of Styleable139.
   */
  public static final int[] Styleable123 = new int[] { 16842960, 2130968906 };

  /**
   * Equal in content to AnimatedStateListDrawableCompat but a separate object. Reordering elements
   * here would change what each index selects in this array alone.
   */
  public static final int[] StateListDrawable = new int[] { 16843036, 16843156, 16843157, 16843158, 16843532, 16843533 };

  public static final int[] Styleable125 = new int[] { 16843161 };

  public static final int[] Styleable126 = new int[] { 2130968999 };

  public static final int[] Styleable127 = new int[] { 16843044, 16843045, 16843074, 2130969673, 2130969700, 2130969743, 2130969744, 2130969748, 2130969847, 2130969848, 2130969849, 2130969890, 2130969900, 2130969901 };

  public static final int[] Styleable128 = new int[] { 2130969922 };

  public static final int[] Styleable129 = new int[] { 16842754, 16842994, 16843087 };

  /**
   * Holds 27 values, all named. 2130969751 to 2130969772 fill indices 0 to 21, so up to there
   * attrN reads 2130969751 plus N. After that, 2130969773 and 2130969776 are not in the array, so
   * attr22 reads 2130969774 and attr24 reads 2130969777.
   */
  public static final int[] Styleable130 = new int[] { 2130969751, 2130969752, 2130969753, 2130969754, 2130969755, 2130969756, 2130969757, 2130969758, 2130969759, 2130969760, 2130969761, 2130969762, 2130969763, 2130969764, 2130969765, 2130969766, 2130969767, 2130969768, 2130969769, 2130969770, 2130969771, 2130969772, 2130969774, 2130969775, 2130969777, 2130969778, 2130969779 };
  public static final int Styleable130_attr0 = 0;
  public static final int Styleable130_attr1 = 1;
  public static final int Styleable130_attr2 = 2;
  public static final int Styleable130_attr3 = 3;
  public static final int Styleable130_attr4 = 4;
  public static final int Styleable130_attr5 = 5;
  public static final int Styleable130_attr6 = 6;
  public static final int Styleable130_attr7 = 7;
  public static final int Styleable130_attr8 = 8;
  public static final int Styleable130_attr9 = 9;
  public static final int Styleable130_attr10 = 10;
  public static final int Styleable130_attr11 = 11;
  public static final int Styleable130_attr12 = 12;
  public static final int Styleable130_attr13 = 13;
  public static final int Styleable130_attr14 = 14;
  public static final int Styleable130_attr15 = 15;
  public static final int Styleable130_attr16 = 16;
  public static final int Styleable130_attr17 = 17;
  public static final int Styleable130_attr18 = 18;
  public static final int Styleable130_attr19 = 19;
  public static final int Styleable130_attr20 = 20;
  public static final int Styleable130_attr21 = 21;
  public static final int Styleable130_attr22 = 22;
  public static final int Styleable130_attr23 = 23;
  public static final int Styleable130_attr24 = 24;
  public static final int Styleable130_attr25 = 25;
  public static final int Styleable130_attr26 = 26;

  /**
   * Holds 19 values, with constants for indices 0 to 10, 15 and 17. Styleable131_attr10 reads
   * 16843692, attr15 reads 2130969179 and attr17 reads 2130969784; indices 11 to 14, 16 and 18
   * have no constant.
   */
  public static final int[] Styleable131 = new int[] { 16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16843958, 16843959, 16844144, 16844165, 2130969179, 2130969188, 2130969784, 2130969834 };
  public static final int Styleable131_attr0 = 0;
  public static final int Styleable131_attr1 = 1;
  public static final int Styleable131_attr2 = 2;
  public static final int Styleable131_attr3 = 3;
  public static final int Styleable131_attr4 = 4;
  public static final int Styleable131_attr5 = 5;
  public static final int Styleable131_attr6 = 6;
  public static final int Styleable131_attr7 = 7;
  public static final int Styleable131_attr8 = 8;
  public static final int Styleable131_attr9 = 9;
  public static final int Styleable131_attr10 = 10;
  /**
   * Goes from attr10 straight to attr15 and then to attr17, passing over positions 11 to 14 and
   * 16.
   */
  public static final int Styleable131_attr15 = 15;
  public static final int Styleable131_attr17 = 17;

  /**
   * A single named element: Styleable132_attr0 reads 2130969829.
   */
  public static final int[] Styleable132 = new int[] { 2130969829 };
  public static final int Styleable132_attr0 = 0;

  /**
   * Holds 74 values at indices 0 to 73. Constants name every index except 62 and 63, which hold
   * 2130969650 and 2130969658.
   */
  public static final int[] Styleable133 = new int[] { 16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968717, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968723, 2130968724, 2130968725, 2130968726, 2130968727, 2130968938, 2130968939, 2130968940, 2130968941, 2130968942, 2130968943, 2130968979, 2130968980, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969084, 2130969085, 2130969088, 2130969202, 2130969203, 2130969204, 2130969205, 2130969212, 2130969213, 2130969214, 2130969215, 2130969556, 2130969557, 2130969558, 2130969559, 2130969560, 2130969572, 2130969573, 2130969574, 2130969591, 2130969592, 2130969593, 2130969650, 2130969658, 2130969704, 2130969705, 2130969706, 2130969707, 2130969708, 2130969709, 2130969710, 2130969736, 2130969737, 2130969738 };
  /**
   * Styleable133_attr0 reads 16842766, and attr7 to attr17 cover the consecutive values 2130968717
   * to 2130968727.
   */
  public static final int Styleable133_attr0 = 0;
  public static final int Styleable133_attr1 = 1;
  public static final int Styleable133_attr2 = 2;
  public static final int Styleable133_attr3 = 3;
  public static final int Styleable133_attr4 = 4;
  public static final int Styleable133_attr5 = 5;
  public static final int Styleable133_attr6 = 6;
  public static final int Styleable133_attr7 = 7;
  public static final int Styleable133_attr8 = 8;
  public static final int Styleable133_attr9 = 9;
  public static final int Styleable133_attr10 = 10;
  public static final int Styleable133_attr11 = 11;
  public static final int Styleable133_attr12 = 12;
  public static final int Styleable133_attr13 = 13;
  public static final int Styleable133_attr14 = 14;
  public static final int Styleable133_attr15 = 15;
  public static final int Styleable133_attr16 = 16;
  public static final int Styleable133_attr17 = 17;
  public static final int Styleable133_attr18 = 18;
  public static final int Styleable133_attr19 = 19;
  public static final int Styleable133_attr20 = 20;
  public static final int Styleable133_attr21 = 21;
  public static final int Styleable133_attr22 = 22;
  public static final int Styleable133_attr23 = 23;
  public static final int Styleable133_attr24 = 24;
  public static final int Styleable133_attr25 = 25;
  public static final int Styleable133_attr26 = 26;
  public static final int Styleable133_attr27 = 27;
  public static final int Styleable133_attr28 = 28;
  public static final int Styleable133_attr29 = 29;
  public static final int Styleable133_attr30 = 30;
  public static final int Styleable133_attr31 = 31;
  public static final int Styleable133_attr32 = 32;
  public static final int Styleable133_attr33 = 33;
  public static final int Styleable133_attr34 = 34;
  public static final int Styleable133_attr35 = 35;
  public static final int Styleable133_attr36 = 36;
  public static final int Styleable133_attr37 = 37;
  public static final int Styleable133_attr38 = 38;
  public static final int Styleable133_attr39 = 39;
  public static final int Styleable133_attr40 = 40;
  public static final int Styleable133_attr41 = 41;
  public static final int Styleable133_attr42 = 42;
  public static final int Styleable133_attr43 = 43;
  public static final int Styleable133_attr44 = 44;
  public static final int Styleable133_attr45 = 45;
  public static final int Styleable133_attr46 = 46;
  public static final int Styleable133_attr47 = 47;
  public static final int Styleable133_attr48 = 48;
  public static final int Styleable133_attr49 = 49;
  public static final int Styleable133_attr50 = 50;
  public static final int Styleable133_attr51 = 51;
  public static final int Styleable133_attr52 = 52;
  public static final int Styleable133_attr53 = 53;
  public static final int Styleable133_attr54 = 54;
  public static final int Styleable133_attr55 = 55;
  public static final int Styleable133_attr56 = 56;
  public static final int Styleable133_attr57 = 57;
  public static final int Styleable133_attr58 = 58;
  public static final int Styleable133_attr59 = 59;
  public static final int Styleable133_attr60 = 60;
  /**
   * Styleable133_attr61 reads 2130969593, and the next constant, attr64, reads 2130969704.
   */
  public static final int Styleable133_attr61 = 61;
  public static final int Styleable133_attr64 = 64;
  public static final int Styleable133_attr65 = 65;
  public static final int Styleable133_attr66 = 66;
  public static final int Styleable133_attr67 = 67;
  public static final int Styleable133_attr68 = 68;
  public static final int Styleable133_attr69 = 69;
  public static final int Styleable133_attr70 = 70;
  public static final int Styleable133_attr71 = 71;
  public static final int Styleable133_attr72 = 72;
  /**
   * The last valid index, 73, holding 2130969738.
   */
  public static final int Styleable133_attr73 = 73;

  /**
   * Three values, all named. Styleable134_attr0 reads 16842804, the value several arrays here keep
   * at index 0.
   */
  public static final int[] Styleable134 = new int[] { 16842804, 2130969071, 2130969072 };
  public static final int Styleable134_attr0 = 0;
  public static final int Styleable134_attr1 = 1;
  public static final int Styleable134_attr2 = 2;

  /**
   * Holds 30 values with no constants. The run 2130968909 to 2130968914 sits at indices 5 to 10
   * here and at indices 3 to 8 in ViewIndicatorAnimationElement.
   */
  public static final int[] Styleable135 = new int[] { 16842927, 16843072, 2130968736, 2130968826, 2130968827, 2130968909, 2130968910, 2130968911, 2130968912, 2130968913, 2130968914, 2130969395, 2130969397, 2130969454, 2130969464, 2130969519, 2130969520, 2130969578, 2130969731, 2130969733, 2130969734, 2130969862, 2130969866, 2130969867, 2130969868, 2130969869, 2130969870, 2130969871, 2130969873, 2130969874 };

  /**
   * Eight values; 2130968664 is the last, at index 7.
   */
  public static final int[] Styleable136 = new int[] { 16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968664 };

  /**
   * Eleven values with no constants. The 16843552 at index 0 here is at index 1 in Styleable62.
   */
  public static final int[] Styleable137 = new int[] { 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840 };

  /**
   * Holds 11 values. The 16842960 at index 0 also opens Styleable9, Styleable123 and
   * ViewStubCompat.
   */
  public static final int[] Styleable138 = new int[] { 16842960, 2130968653, 2130968903, 2130968904, 2130969048, 2130969301, 2130969509, 2130969561, 2130969703, 2130969902, 2130969904 };

  /**
   * Five values; 2130969609 to 2130969612 fill indices 1 to 4, after 2130968906 at index 0.
   */
  public static final int[] Styleable139 = new int[] { 2130968906, 2130969609, 2130969610, 2130969611, 2130969612 };

  public static final int[] Styleable140 = new int[] { 16842752, 16842970, 2130969546, 2130969549, 2130969836 };

  /**
   * Three values. 2130968664 and 2130968665 at indices 1 and 2 also sit side by side at indices 6
   * and 7 of Styleable75 and at indices 4 and 5 of Styleable121.
   */
  public static final int[] Styleable141 = new int[] { 16842964, 2130968664, 2130968665 };

  /**
   * A single value, 16842948, the same value Styleable111_attr0 selects from Styleable111.
   */
  public static final int[] Styleable142 = new int[] { 16842948 };

  /**
   * Three values with no constants. The 16842994 at index 1 here is at index 0 of Styleable7.
   */
  public static final int[] ViewStubCompat = new int[] { 16842960, 16842994, 16842995 };
}
