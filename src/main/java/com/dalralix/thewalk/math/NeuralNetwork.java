/*
 * Evaluates a fixed feed-forward network that maps 8 input values to 3 outputs, each in the open
 * range (0, 1). apply normalises each input with a stored average and divisor, then passes the
 * results through two hidden layers of 6 sigmoid nodes and a 3-node sigmoid output layer. Every
 * parameter comes from one static configuration array, read through the index helpers below.
 * Nothing writes to that array, and each call allocates fresh activation arrays, so no state
 * carries over between calls.
 */
package com.dalralix.thewalk.math;

public class NeuralNetwork
{

	/**
	 * Steepness of the sigmoid; at 1.0 a sum of 0 maps to 0.5 and large positive sums approach 1.
	 */
	private static final double BETA = 1.0;

	private static final int INPUT_SIZE = 8;
	private static final int LAYER_ONE_SIZE = 6;
	private static final int LAYER_TWO_SIZE = 6;
	private static final int OUTPUT_SIZE = 3;

	/**
	 * Eight (average, divisor) pairs, one per input, stored right after the two size entries.
	 */
	private static final int NORMALISATION_DATA_LENGTH = 16;
	private static final int SIZE_DATA_LENGTH = 2;

	/*
	 * each node has one weight per node of the previous layer plus one bias
	 * weight
	 */
	private static final int WEIGHTS_PER_L1_NODE = (INPUT_SIZE + 1);
	private static final int WEIGHTS_PER_L2_NODE = (LAYER_ONE_SIZE + 1);
	private static final int WEIGHTS_PER_OUTPUT_NODE = (LAYER_TWO_SIZE + 1);

	/**
	 * Start of the weights feeding layer two: 2 + 16 + 9*6 = 72, after the size entries,
	 * normalisation pairs and layer-one weights.
	 */
	private static final int LAYER_1_WEIGHT_OFFSET = NORMALISATION_DATA_LENGTH + SIZE_DATA_LENGTH 
			+ WEIGHTS_PER_L1_NODE * LAYER_ONE_SIZE;
	/**
	 * Start of the output-layer weights: 72 + 7*6 = 114; the last output node's bias weight sits
	 * at 114 + 2*7 + 6 = 134.
	 */
	private static final int LAYER_2_WEIGHT_OFFSET = LAYER_1_WEIGHT_OFFSET
			+ WEIGHTS_PER_L2_NODE * LAYER_TWO_SIZE;
	/**
	 * Layer-one weights start right after the 2 size entries and 16 normalisation values, at index
	 * 18.
	 */
	private static final int INPUT_WEIGHT_OFFSET = SIZE_DATA_LENGTH + NORMALISATION_DATA_LENGTH;

	/**
	 * Layout: two layer sizes, then eight (average, divisor) pairs, then per-node weight blocks
	 * for layer one, layer two and the output layer, each block ending in its bias weight. No
	 * method here reads the two leading size entries.
	 */
	private static final double[] configuration = {LAYER_ONE_SIZE, LAYER_TWO_SIZE, 1.04835772525, 0.00808716542336, 0.272834631638, 0.0812753767148, 0.606479460269, 0.132301985027, 0.0496487473952, 0.00330997355801, 1.24713740705, 0.371315546415, 0.082611504828, 0.00756910341692, 41.169392948, 204.160328203, 2.94422528564, 6.12769215978, 0.161298746785, 2.34924067039, -0.301222394762, 0.0964827388376, -0.0855028775455, -0.685847190809, 0.946489372313, 0.455515465021, -1.00865002914, -0.352958153764, -0.284241037086, -0.373294233347, 0.0645676837183, 0.0605946400811, 0.65456449242, 0.917119906043, 0.262803384307, -4.16590890395, 0.0620789957341, -2.49181942562, 4.28703618707, 0.0694551805289, 0.105337476524, -0.18446183321, -0.355607719141, -0.0561663842161, -4.1227011824, -0.152831749606, -1.72211346129, -2.54805504864, 0.50132042074, -0.488381479028, -0.4891023037, 0.0617640817914, -0.309267945932, -1.23953601009, -0.307212284839, 0.958557612455, 0.380004668194, 0.0243890575304, -0.112059446038, 0.0190307787683, 0.395749011754, 0.583657418709, 6.32237149504, 0.0937379713452, -0.878057268395, 2.17165497051, 0.0681337849648, -0.0851480766189, 0.00615407882824, 0.0376370166043, -0.612304606665, -2.16305002392, 2.18150513477, 3.95321473539, -2.97832546328, -1.60893602046, 1.2696435714, 2.42264581738, -0.402676957617, -2.04589173604, -3.29245169026, 2.12408466154, 1.43586432969, -0.63563602725, -2.20050825179, -0.00282370047895, -1.70624982841, -1.96929343441, 1.11738530964, 1.73173625213, 0.0210309486093, -1.61357918111, 0.0546341332543, -0.725509841406, 0.00779553541578, 2.41450317021, 0.237277525011, -2.94771345635, 0.158770332305, -0.0151542907455, 2.48108601538, -0.519584558644, -4.70384250289, -3.09602484617, 5.71764366645, 1.83195876474, 1.15991339164, -0.688681855131, -0.0393226170602, 2.45022696626, 1.0197694591, -2.65718545226, -0.93346344108, -0.921330653375, -5.27568457572, 3.33626655588, 2.19349140932, 0.817318093753, -1.63035772563, 1.27529083712, 0.997693547633, 3.52656770415, -4.19774205243, -3.20687292087, 2.24226478044, -7.1380497456, 1.30172762816, 2.41568480294, 1.43717582443, -1.53558776969, -0.430524635007, -2.68666631887, 5.67533183312, -3.43237975388, 0.0305527730325};

	public double[] apply(double[] input) {
		if (input.length != INPUT_SIZE)
			throw new RuntimeException("Input array has incorrect number of elements.");

		// Java zero-fills these arrays, so the += sums below start from 0 on every call.
		double[] activationsLayerOne = new double[LAYER_ONE_SIZE];
		double[] activationsLayerTwo = new double[LAYER_TWO_SIZE];
		double[] output = new double[OUTPUT_SIZE];

		// calculate activation for hidden layer 1 nodes
		for (int l1NodeIndex = 0; l1NodeIndex < LAYER_ONE_SIZE; l1NodeIndex++) {
			for (int inputNodeIndex = 0; inputNodeIndex < WEIGHTS_PER_L1_NODE; inputNodeIndex++) {

				double weight = getWeightForInputAndL1Node(inputNodeIndex, l1NodeIndex);
				double inputValue;
				// The ninth slot is the bias: its weight is multiplied by a constant -1.0, so a
				// positive bias weight lowers the node's sum.
				if (inputNodeIndex < INPUT_SIZE)
					inputValue = normaliseInput(input[inputNodeIndex], inputNodeIndex);
				else
					inputValue = -1.0;
		
				activationsLayerOne[l1NodeIndex] += weight * inputValue;
			}
			// The sigmoid is applied only once the full weighted sum, bias included, has been
			// accumulated.
			activationsLayerOne[l1NodeIndex] = sigmoid(activationsLayerOne[l1NodeIndex]);
		}
		
		// calculate activation for hidden layer 2 nodes
		for (int l2NodeIndex = 0; l2NodeIndex < LAYER_TWO_SIZE; l2NodeIndex++) {
			// Layer two reads layer one's finished activations, so layer one must be fully
			// computed first; the output layer likewise depends on layer two.
			for (int l1NodeIndex = 0; l1NodeIndex < WEIGHTS_PER_L2_NODE; l1NodeIndex++) {
				double weight = getWeightForL1AndL2Node(l1NodeIndex, l2NodeIndex);
				double inputValue;
				if (l1NodeIndex < LAYER_ONE_SIZE)
					inputValue = activationsLayerOne[l1NodeIndex];
				else
					inputValue = -1.0;
			
				activationsLayerTwo[l2NodeIndex] += weight * inputValue;
			}
			activationsLayerTwo[l2NodeIndex] = sigmoid(activationsLayerTwo[l2NodeIndex]);
		}
		
		// calculate activation for output layer
		for (int outputNodeIndex = 0; outputNodeIndex < OUTPUT_SIZE; outputNodeIndex++) {
			for (int l2NodeIndex = 0; l2NodeIndex < WEIGHTS_PER_OUTPUT_NODE; l2NodeIndex++) {
				double weight = getWeightForL2AndOutputNode(l2NodeIndex, outputNodeIndex);
				double inputValue = (l2NodeIndex < LAYER_TWO_SIZE) ? activationsLayerTwo[l2NodeIndex]
						: -1.0;
				output[outputNodeIndex] += weight * inputValue;
			}
			output[outputNodeIndex] = sigmoid(output[outputNodeIndex]);
		}
		return output;
	}

	private double sigmoid(double val) {
		// Example: val = 2 gives 1 / (e^-2 + 1) ≈ 0.881.
		return 1.0 / (Math.exp(-1 * BETA * val) + 1);
	}

	private double normaliseInput(double val, int index) {
		// Example: a stored average of 1.0 and divisor of 0.5 turn an input of 3.0 into (3.0 -
		// 1.0) / 0.5 = 4.0.
		return (val - getAverageForInput(index)) / getVarianceForInput(index);
	}

	private double getVarianceForInput(int index) {
		// Input i's divisor is the second value of its pair, e.g. input 0 reads index 3 and input
		// 7 reads index 17.
		return configuration[index * 2 + SIZE_DATA_LENGTH + 1];
	}

	private double getAverageForInput(int index) {
		return configuration[index * 2 + SIZE_DATA_LENGTH];
	}

	private double getWeightForInputAndL1Node(int inputNode, int l1Node) {
		// Each layer-one node's weights are contiguous; e.g. node 1's bias (inputNode 8) is at 1*9
		// + 18 + 8 = 35.
		return configuration[l1Node * WEIGHTS_PER_L1_NODE + INPUT_WEIGHT_OFFSET + inputNode];
	}

	private double getWeightForL1AndL2Node(int l1Node, int l2Node) {
		// Example: layer-two node 0 reading layer-one node 5 uses index 0*7 + 72 + 5 = 77.
		return configuration[l2Node * WEIGHTS_PER_L2_NODE + LAYER_1_WEIGHT_OFFSET + l1Node];
	}

	private double getWeightForL2AndOutputNode(int l2Node, int outputNode) {
		// Example: output node 2's bias (l2Node 6) is at 2*7 + 114 + 6 = 134.
		return configuration[outputNode * WEIGHTS_PER_OUTPUT_NODE + LAYER_2_WEIGHT_OFFSET
				+ l2Node];
	}

}
