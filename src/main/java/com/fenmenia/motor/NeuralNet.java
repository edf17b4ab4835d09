package com.fenmenia.motor;

import java.util.Arrays;
import java.util.Random;

/** Red pequeña de una capa oculta con todos los pesos en un solo arreglo. */
final class NeuralNet {
  final int inputs;
  final int hidden;
  final int outputs;
  /**
   * Each hidden unit has its bias followed by its input weights, then each output has its bias
   * followed by its hidden weights. Example: 3 inputs, 2 hidden and 1 output give 4*2 + 3*1 = 11
   * weights.
   */
  final double[] weights;

  NeuralNet(int inputs, int hidden, int outputs) {
    this.inputs = inputs;
    this.hidden = hidden;
    this.outputs = outputs;
    this.weights = new double[(inputs + 1) * hidden + (hidden + 1) * outputs];
  }

  static NeuralNet createRandom(int inputs, int hidden, int outputs, Random rnd) {
    NeuralNet net = new NeuralNet(inputs, hidden, outputs);
    /*
     * Pesos gaussianos escalados según el tamaño de la capa que alimenta cada bloque, por un
     * factor 1.4.
     */
    double scaleInput = 1.0 / Math.sqrt(inputs + 1);
    double scaleHidden = 1.0 / Math.sqrt(hidden + 1);
    int hiddenBlock = (inputs + 1) * hidden;
    for (int i = 0; i < net.weights.length; i++) {
      double scale = i < hiddenBlock ? scaleInput : scaleHidden;
      net.weights[i] = rnd.nextGaussian() * scale * 1.4;
    }
    return net;
  }

  NeuralNet copy() {
    NeuralNet twin = new NeuralNet(inputs, hidden, outputs);
    System.arraycopy(weights, 0, twin.weights, 0, weights.length);
    return twin;
  }

  /**
   * Both out arrays are overwritten and must be at least hidden and outputs long. in needs at
   * least inputs values.
   */
  void forward(double[] in, double[] outHidden, double[] outputs) {
    int w = 0;
    for (int h = 0; h < hidden; h++) {
      double z = weights[w++];
      for (int i = 0; i < inputs; i++) z += weights[w++] * in[i];
      outHidden[h] = tanh(z);
    }
    for (int o = 0; o < this.outputs; o++) {
      double z = weights[w++];
      for (int h = 0; h < hidden; h++) z += weights[w++] * outHidden[h];
      outputs[o] = tanh(z);
    }
  }

  /*
   * Retropropagación de una sola muestra. Sólo se entrenan las salidas marcadas en la máscara y se
   * devuelve su error cuadrático. El sesgo se actualiza con el gradiente sin multiplicarlo por una
   * entrada.
   */
  double train(
      double[] input,
      double[] targets,
      boolean[] mask,
      double mix,
      double learningRate,
      double[] outHidden,
      double[] output,
      double[] errHidden) {
    forward(input, outHidden, output);
    double answerError = 0;
    // Start of the output block in weights.
    int ow = (inputs + 1) * hidden;
    Arrays.fill(errHidden, 0, hidden, 0);
    for (int o = 0; o < outputs; o++) {
      if (!mask[o]) continue;
      double error = output[o] - targets[o];
      answerError += error * error;
      double grad = error * (1 - output[o] * output[o]) * mix;
      if (grad == 0) continue;
      int off = ow + o * (hidden + 1);
      weights[off] = clamp(weights[off] - learningRate * grad);
      for (int h = 0; h < hidden; h++) {
        // The hidden error uses each output weight before that weight is updated.
        errHidden[h] += weights[off + 1 + h] * grad;
        weights[off + 1 + h] = clamp(weights[off + 1 + h] - learningRate * grad * outHidden[h]);
      }
    }
    for (int h = 0; h < hidden; h++) {
      double back = errHidden[h] * (1 - outHidden[h] * outHidden[h]);
      if (back == 0) continue;
      int off = h * (inputs + 1);
      weights[off] = clamp(weights[off] - learningRate * back);
      for (int i = 0; i < inputs; i++) {
        // Zero inputs are skipped since their update would be zero.
        if (input[i] != 0) weights[off + 1 + i] = clamp(weights[off + 1 + i] - learningRate * back * input[i]);
      }
    }
    return answerError;
  }

  /**
   * Keeps every weight in [-6, 6], the same bound mutate applies.
   */
  private static double clamp(double value) {
    return value > 6 ? 6 : (value < -6 ? -6 : value);
  }

  void mutate(Random rnd, double chance, double power) {
    for (int i = 0; i < weights.length; i++) {
      if (rnd.nextDouble() >= chance) continue;
      /*
       * Con probabilidad 0.02 el peso se reemplaza por uno nuevo; si no, recibe un ajuste gaussiano
       * de la fuerza indicada.
       */
      if (rnd.nextDouble() < 0.02) {
        weights[i] = rnd.nextGaussian() * 0.8;
      } else {
        weights[i] += rnd.nextGaussian() * power;
      }
      if (weights[i] > 6) weights[i] = 6;
      else if (weights[i] < -6) weights[i] = -6;
    }
  }

  /*
   * Aproximación de Padé de tanh con sólo sumas, multiplicaciones y una división; fuera de ±4.97 se
   * satura a ±1.
   */
  static double tanh(double x) {
    if (x > 4.970) return 1;
    if (x < -4.970) return -1;
    double x2 = x * x;
    return x * (135135 + x2 * (17325 + x2 * (378 + x2))) / (135135 + x2 * (62370 + x2 * (3150 + 28 * x2)));
  }

  String serialize() {
    StringBuilder b = new StringBuilder(weights.length * 9 + 32);
    b.append("cerebro ").append(inputs).append(' ').append(hidden).append(' ').append(outputs);
    // Weights are written as float, so a serialize and parse round trip loses double precision.
    for (double w : weights) b.append(' ').append((float) w);
    return b.toString();
  }

  static NeuralNet parse(String line) {
    String[] parts = line.trim().split("\\s+");
    if (parts.length < 4 || !parts[0].equals("cerebro")) {
      throw new IllegalArgumentException("no es un cerebro");
    }
    NeuralNet net =
        new NeuralNet(
            Integer.parseInt(parts[1]),
            Integer.parseInt(parts[2]),
            Integer.parseInt(parts[3]));
    // The weight count must equal exactly what the header dimensions imply.
    if (parts.length != 4 + net.weights.length) {
      throw new IllegalArgumentException(
          "al cerebro le faltan pesos: " + (parts.length - 4) + " de " + net.weights.length);
    }
    for (int i = 0; i < net.weights.length; i++) {
      net.weights[i] = Float.parseFloat(parts[4 + i]);
    }
    return net;
  }

  /*
   * Copia la red con más salidas. Las salidas añadidas tienen sus pesos en cero y el sesgo en el
   * valor indicado.
   */
  NeuralNet extendOutputs(int newOutputs, double value) {
    // Copying the whole old array works because output blocks come last, so old outputs keep their
    // offsets. newOutputs must not be smaller than outputs.
    NeuralNet ext = new NeuralNet(inputs, hidden, newOutputs);
    System.arraycopy(weights, 0, ext.weights, 0, weights.length);
    for (int o = outputs; o < newOutputs; o++) {
      ext.weights[(inputs + 1) * hidden + o * (hidden + 1)] = value;
    }
    return ext;
  }

  /** Cruce uniforme: cada peso sale al azar de uno de los dos padres. */
  static NeuralNet crossover(NeuralNet a, NeuralNet b, Random rnd) {
    // Indices follow a's layout, so both parents need the same dimensions.
    NeuralNet child = a.copy();
    for (int i = 0; i < child.weights.length; i++) {
      if (rnd.nextBoolean()) child.weights[i] = b.weights[i];
    }
    return child;
  }

  int weightCount() {
    return weights.length;
  }
}
